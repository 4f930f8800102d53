/*
 * Part of the phone host (stubs/, not the app): Robolectric's MediaPlayer and vibrator, with every
 * sound that the app starts (its raw resource's or file's name) and every vibration pattern kept in
 * order, where the host shows them.
 */
package ae.melvovel.host;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaPlayer.class)
public class HostSound extends ShadowMediaPlayer {
	public static final List<String> Played = Collections.synchronizedList(new ArrayList<String>());

	/** A raw resource's player source is the apk at the resource's offset: it is named after the resource. */
	public static void nameRawResources(Context context) {
		final HashMap<Long, String> names = new HashMap<>();
		for (Field raw : ae.melvovel.app.R.raw.class.getFields()) {
			try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(raw.getInt(null))) {
				names.put(afd.getStartOffset(), raw.getName());
			} catch (Exception e) {
			}
		}
		DataSource.setFileDescriptorTransform((fd, offset) -> names.containsKey(offset) ? names.get(offset) : fd + "@" + offset);
	}

	@Implementation
	@Override
	protected void start() {
		String source = ReflectionHelpers.getField(getDataSource(), "dataSource");
		Played.add("sound: " + source.substring(source.lastIndexOf('/') + 1));
		super.start();
	}

	@Implements(className = "android.os.SystemVibrator")
	public static class Vibrate extends ShadowSystemVibrator {
		@Override
		protected void recordVibratePattern(long[] pattern, int repeat) {
			Played.add("vibrate: " + Arrays.toString(pattern));
			super.recordVibratePattern(pattern, repeat);
		}
	}
}
