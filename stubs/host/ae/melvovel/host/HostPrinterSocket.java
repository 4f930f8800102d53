/*
 * Part of the phone host (stubs/, not the app): the bonded printer's Bluetooth socket, a new one
 * for each connection (Device). Once the app connects, every byte that it writes is read and kept,
 * where the host shows it in hex.
 */
package ae.melvovel.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class HostPrinterSocket extends ShadowBluetoothSocket {
	public static final ByteArrayOutputStream Printed = new ByteArrayOutputStream();

	@Implementation
	@Override
	protected void connect() throws IOException {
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
		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			return Shadow.newInstanceOf(BluetoothSocket.class);
		}
	}
}
