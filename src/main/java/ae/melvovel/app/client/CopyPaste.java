/*
 * Writes to and reads from the system clipboard. Only the "text" type is supported in either
 * direction, and any other type throws an Exception naming that type.
 */
package ae.melvovel.app.client;

import ae.melvovel.app.tool.Code;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.json.JSONObject;

public class CopyPaste {

	/**
	 * 写入到粘贴
	 */
	public static void SetCopyPaste(Context context, JSONObject json) throws Exception {
		String type;
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		type = Code.JSONString(json, "type");
		if (type.equals("text")) {
			String value = Code.JSONString(json, "value");
			// The clip's label is this class's fully qualified name.
			ClipData clip = ClipData.newPlainText(CopyPaste.class.getName(), value);
			clipboard.setPrimaryClip(clip);
		}else{
			throw new Exception("不支持[" + type + "]类型");
		}
	}

	/**
	 * 从粘贴复制
	 */
	public static Object GetCopyPaste(Context context, String type) throws Exception {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		// An empty clipboard leaves count at 0, so a text read returns an empty string instead of
		// failing.
		int count = 0;
		if (clip != null) {
			count = clip.getItemCount();
		}
		if (type.equals("text")) {
			StringBuilder str = new StringBuilder();
			for (int i = 0; i < count; i++) {
				ClipData.Item item = clip.getItemAt(i);
				// Every item that carries text counts, whatever the clip's mime types (plain, HTML).
				if (item.getText() != null) {
					// A newline goes before each text item after the first, so items "a" and "b"
					// give "a\nb".
					if (i > 0) str.append('\n');
					str.append(item.getText());
				}
			}
			return str.toString();
		}else {
			throw new Exception("不支持[" + type + "]类型");
		}
	}
}
