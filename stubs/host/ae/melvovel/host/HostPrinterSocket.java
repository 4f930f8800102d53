/*
 * Part of the phone host (stubs/, not the app): a printer's Bluetooth socket, a new one for each
 * connection (Device). Once the app connects, every byte that it writes is read and kept, where the
 * host shows it in hex. Only the printers in Known (bonded or found) are there: connecting to any
 * other address throws an IOException, as on a phone.
 */
package ae.melvovel.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class HostPrinterSocket extends ShadowBluetoothSocket {
	public static final ByteArrayOutputStream Printed = new ByteArrayOutputStream();
	public static final Set<String> Known = Collections.synchronizedSet(new HashSet<String>());
	private String address;

	@Implementation
	@Override
	protected void connect() throws IOException {
		if (!Known.contains(address)) {
			throw new IOException("read failed, socket might closed or timeout");
		}
		super.connect();
		final InputStream sink = getOutputStreamSink();
		new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[1024];
				int len;
				try {
					while ((len = sink.read(buffer)) != -1) {
						synchronized (Printed) {
							Printed.write(buffer, 0, len);
						}
					}
				} catch (IOException e) {
				}
			}
		}).start();
	}

	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice device;

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			Shadow.<HostPrinterSocket>extract(socket).address = device.getAddress();
			return socket;
		}
	}
}
