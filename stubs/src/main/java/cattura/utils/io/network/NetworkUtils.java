// Stand-in for the host agent's network utility.
package cattura.utils.io.network;

import java.io.IOException;
import java.net.ServerSocket;

public final class NetworkUtils {

	private NetworkUtils() {}

	/** True when a server socket can bind the port now. */
	public static boolean isPortAvailable(int $port) {
		try (ServerSocket socket = new ServerSocket($port)) {
			return true;
		} catch (IOException $exception) {
			return false;
		}
	}
}
