/*
 * Connects to a Bluetooth device by its hardware address over an RFCOMM socket and sends print
 * data to it. open() looks up the device and creates the socket on the calling thread, then
 * connects on a new thread and reports through the Callback. print() writes bytes in 100-byte
 * chunks on another thread, while a reader thread logs anything the device sends back.
 * formatPrint() builds one buffer from a JSON list of text, image, byte and Base64 items, turning
 * images into 24-dot bands with transformImage(), and hands the buffer to print(). isOpen is set
 * only after a connect succeeds, and print() and close() both check it.
 */
package ae.melvovel.app.client.bluetooth;

import ae.melvovel.app.data.Log;
import ae.melvovel.app.tool.Code;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 蓝牙打印设备连接对象，底层用输入输出流方式，向蓝牙设备打印数据。
 */
public class Print implements Closeable {
    private static final String LogTag = "Bluetooth.Print";

    /**
     * Becomes true only on the connect thread after both streams are obtained, and false again in
     * close().
     */
    private boolean isOpen;
    private boolean isReading; // 本连接已有读取输入流的线程
    private String identify; // 连接的设备

    private BluetoothSocket socket;
    private BluetoothDevice device;
    private OutputStream output;
    private InputStream input;
    /**
     * identify is the hardware address passed to getRemoteDevice.
     */
    public Print(String identify) {
        this.identify = identify;
    }

    /**
     * [流 开启蓝牙设备的打印功能]
     */
    public void open(Callback call) {
        // Reopening drops the previous connection, or a connect still under way, first.
        if (this.isOpen || this.socket != null) {
            this.close();
        }
        this.isOpen = false;
        Scan.StopNow(); // 停止当前正在搜索的蓝牙设备
        final Status status = new Status();
        // Returns null after marking status through NotSupport or NotOpen when Bluetooth is
        // missing or switched off.
        BluetoothAdapter bluetooth = Bluetooth.GetOpenedBluetooth(status);
        if (!status.IsNormal()) {
            call.call(status);
            return;
        }
        try {
            this.device = bluetooth.getRemoteDevice(identify);
            // An unpaired device is only logged; the connect is still tried.
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                Log.w(LogTag, "设备未配对");
            }
        } catch (Exception e) {
            Log.e(LogTag, "获取蓝牙设备【" + this.identify + "】失败", e);
            status.NotConnect();
            call.call(status);
            return;
        }

        // 连接 > 打印服务 的 UUID 编码
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        try {
            // Creating the socket does not connect it; connect() blocks, so it runs on the thread
            // below while open() returns at once.
            this.socket = device.createRfcommSocketToServiceRecord(uuid);
        } catch (Exception e) {
            Log.e(LogTag, "获取蓝牙设备【" + this.identify + "】打印功能失败", e);
            status.NotConnect();
            call.call(status);
            return;
        }

        // The callback runs on this connect thread for both outcomes, not on the thread that
        // called open().
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.connect();
                    input = socket.getInputStream();
                    output = socket.getOutputStream();
                } catch (Exception e) {
                    Log.e(LogTag, "无法连接蓝牙设备【" + identify + "】打印功能", e);
                    status.NotConnect();
                    call.call(status);
                    try {
                        // The field still holds this closed socket, so a later open() calls
                        // close() on it again.
                        socket.close();
                    } catch (Exception e1) {}
                    return;
                }
                // isOpen is set before the callback, so a print() made from inside the callback is
                // accepted.
                isOpen = true;
                call.call(status);
            }
        }).start();
    }

    /**
     * [流 关闭打印功能]
     */
    @Override
    public void close() {
        // Before a connection completed, only a connect still under way is cut off.
        if (!this.isOpen) {
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (Exception e) {}
            }
            return;
        }
        this.isOpen = false;
        // Clearing isReading lets the next connection start its own reader; the old reader ends
        // when its input stream is closed below.
        this.isReading = false;
        if (this.output != null) {
            try {
                this.output.close();
            } catch (Exception e) {}
        }
        if (this.input != null) {
            try {
                this.input.close();
            } catch (Exception e) {}
        }
        try {
            this.socket.close();
        } catch (Exception e) {
            Log.e(LogTag, "关闭蓝牙设备异常", e);
        }
    }

    /**
     * 打印二进制数据
     */
    public void print(final byte[] bytes, final Callback call) {
        final Status status = new Status();
        // Before a connect succeeds the callback gets NotOpen at once, on the caller's thread.
        if (!this.isOpen) {
            status.NotOpen();
            call.call(status);
            return;
        }
        Log.v(LogTag, "开始打印数据:" + bytes.length + "字节");
        // Drains any bytes the printer sends back, only logging them, with one thread for each
        // connection. A read error after close() is not logged, because isOpen is already false.
        if (!this.isReading) {
            this.isReading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int byt = 0;
                    try {
                        while((byt = input.read()) != -1){
                            Log.v(LogTag, "读取输入流:"+byt);
                        };
                    } catch (Exception e) {
                        if (isOpen) {
                            Log.e(LogTag, "读取输入流异常", e);
                        }
                    }
                }
            }).start();
        }
        // Bytes go out in 100-byte chunks with a flush after each; 250 bytes become writes of 100,
        // 100 and 50.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] buffer = new byte[100]; // 每次打印的块字节长度
                    int i = 0;
                    while (i < bytes.length) {
                        int len = 0;
                        for (int j = 0; j < buffer.length && i < bytes.length; j++, i++) {
                            buffer[j] = bytes[i];
                            len++;
                        }
                        output.write(buffer, 0, len);
                        output.flush();
                    }
                } catch (Exception e) {
                    // A write failure marks the status, and the callback still runs exactly once
                    // after the loop, for success and failure alike.
                    status.Unknown("打印失败：" + e.getMessage());
                    Log.e(LogTag, "打印数据异常", e);
                }
                call.call(status);
            }
        }).start();

    }

    /**
     * [流 执行格式数据打印，返回错误信息]
     */
    public void formatPrint(final JSONObject json, final Callback call) {
        final Status status = new Status();

        String charsetStr = Code.JSONString(json, "charset");
        JSONArray items = Code.JSONArray(json,"items");
        Charset charset = null;
        // An empty charset string, or a name that forName rejects, leaves charset null and fails
        // the whole request before any item is read.
        if (!charsetStr.equals("")) {
            try {
                charset = Charset.forName(charsetStr);
            } catch (Exception e) {}
        }
        if (charset == null) {
            status.Unknown("打印失败：无法识别文本编码\"" + charsetStr + "\"");
            call.call(status);
            return;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Items are encoded in order into one buffer. The first bad item fails the request and
        // nothing is sent; its index in the message counts from 0.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = Code.JSONObject(items, i);
            String type = Code.JSONString(item, "type");
            if (type.equals("text")) {
                String value = Code.JSONString(item, "value");
                StreamWrite(stream, value.getBytes(charset));
                continue;
            }
            if (type.equals("img")) {
                String value = Code.JSONString(item, "value");
                // These go straight to transformImage, where a width or height below 1 and a limit
                // of 0 or less count as not given.
                int width = Code.JSONInt(item,"width");
                int height = Code.JSONInt(item,"height");
                int maxWidth = Code.JSONInt(item,"maxWidth");
                int maxHeight = Code.JSONInt(item,"maxHeight");

                byte[] byts = null;
                try {
                    byts = transformImage(value, width, height, maxWidth, maxHeight);
                } catch (Exception e) {
                    String tips = "打印失败：第" + i + "块数据图片转换失败：" + e.getMessage();
                    Log.e(LogTag, tips, e);
                    status.Unknown(tips);
                    call.call(status);
                    return;
                }
                StreamWrite(stream, byts);
                continue;
            }
            if (type.equals("byte")) {
                JSONArray value = Code.JSONArray(item,"value");
                byte[] byts = new byte[value.length()];
                for (int j = 0; j < byts.length; j++) {
                    // Each number is cast to a byte, so only its low 8 bits reach the printer: 255
                    // becomes -1 and 256 becomes 0.
                    byts[j] = (byte)Code.JSONInt(value, j);
                }
                StreamWrite(stream, byts);
                continue;
            }
            if (type.equals("base64")) {
                String value = Code.JSONString(item, "value");
                byte[] byts = null;
                try {
                    // Base64.decode throws IllegalArgumentException on malformed input, which is
                    // caught here.
                    byts = Base64.decode(value, Base64.DEFAULT);
                } catch (Exception e) {
                    String tips = "打印失败：第" + i + "块数据Base64解码失败";
                    Log.e(LogTag, tips, e);
                    status.Unknown(tips);
                    call.call(status);
                    return;
                }
                StreamWrite(stream, byts);
                continue;
            }
            // Any type other than text, img, byte and base64 stops the request here.
            String tips = "打印失败：第" + i + "块数据未知格式【" + type + "】";
            Log.e(LogTag, tips);
            status.Unknown(tips);
            call.call(status);
            return;
        }
        byte[] bytes = stream.toByteArray();
        // Sending goes through print(), so a connection that is not open is reported only after
        // every item has been built.
        this.print(bytes, call);
        return;
    }

    /**
     * ByteArrayOutputStream writes into memory; the catch is there only for the checked exception
     * that write(byte[]) declares.
     */
    private void StreamWrite(ByteArrayOutputStream stream, byte[] bytes) {
        try {
            stream.write(bytes);
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Logs the bitmap as Base64 PNG together with the text length, only when need is true;
     * transformImage passes its local debug flag.
     */
    private void transformImageDebug(Bitmap img, String desc, boolean need) {
        if (need) {
            ByteArrayOutputStream imgStream = new ByteArrayOutputStream();
            img.compress(Bitmap.CompressFormat.PNG, 100, imgStream);
            String code = Base64.encodeToString(imgStream.toByteArray(), Base64.NO_WRAP);
            Log.v(LogTag, desc + "[" + code.length() + "]：" + code);
        }
    }
    /**
     * [逻 将图片生成打印格式]
     * 每次输出 3 组 8 点，共 24 点为一行点阵
     *
     * @param imgStr 原始图片Base64字符串
     * @param width  目标宽度，与高度均指定时先等比缩放再居中裁剪
     * @param height 目标高度，与宽度均指定时先等比缩放再居中裁剪
     * @param maxWidth  未指定宽高时的最大输出宽度，超出则等比缩小
     * @param maxHeight 未指定宽高时的最大输出高度，超出则等比缩小
     * @return 点阵打印数据
     */
    private byte[] transformImage(String imgStr, int width, int height, int maxWidth, int maxHeight) throws Exception {

        boolean debug = false;

        if (debug) {
            Log.v(LogTag, "原始字符串：" + imgStr);
        }

        byte[] imgBytes = null;
        try {
            imgBytes = Base64.decode(imgStr, Base64.DEFAULT);
        } catch (Exception e) {
            throw new Exception("图片Base64解码失败");
        }
        // decodeByteArray returns null for data it cannot decode as an image, and that case
        // becomes an exception.
        Bitmap imgOrg = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
        Bitmap img = imgOrg;
        if (img == null) {
            throw new Exception("图片无效");
        }
        this.transformImageDebug(img, "原始图片", debug);

        
        // 裁剪为指定 width * height 比例~
        int iW = imgOrg.getWidth();
        int iH = imgOrg.getHeight();
        // With both sizes given, the image is scaled, keeping its aspect, until it covers width ×
        // height, and the overflow is cut evenly from both sides. Example: 400×200 to 100×100
        // gives rH 50, below 100, so rH becomes 100 and rW 200, and x = 50 keeps the middle 100
        // columns.
        if (width >= 1 && height >= 1) {
            // An image already at the exact size is used unchanged.
            if (iW != width || iH != height) {
                int rW = width;
                int rH = iH * rW / iW;
                if (rH < height) {
                    rH = height;
                    rW = iW * rH / iH;
                }
                Matrix matrix = new Matrix();
                matrix.postScale(1.0f * rW / iW, 1.0f * rH / iH);
                img = Bitmap.createBitmap(imgOrg,0,0,iW,iH, matrix, true);
                this.transformImageDebug(img, "缩放", debug);

                int x = 0, y = 0;
                if (rW == width) {
                    y = (rH - height) / 2;
                } else {
                    x = (rW - width) / 2;
                }
                img = Bitmap.createBitmap(img,x,y,width,height);
                this.transformImageDebug(img, "裁剪", debug);
            }
        } else {
            // sf stays true when only one side is given, so the image is scaled to that side and
            // the other side follows the aspect; with neither side given, it is true only when a
            // limit shrank the size.
            boolean sf = true; // 是否需要压缩
            if (width < 1 && height < 1) {
                width = iW;
                height = iH;
                boolean isMax = false;
                // Example: 800×600 with maxWidth 400 and maxHeight 200 gives 400×300 after this
                // check, then 266×200 after the height check, using integer division.
                if (maxWidth > 0 && width > maxWidth) {
                    // 宽尺寸超出限制
                    isMax = true;
                    height = height * maxWidth / width;
                    width = maxWidth;
                }
                if (maxHeight > 0 && height > maxHeight) {
                    // 高尺寸超出限制
                    isMax = true;
                    width = width * maxHeight / height;
                    height = maxHeight;
                }
                sf = isMax;
            } else if (width < 1) {
                // Example: only height 100 on a 400×200 image gives width 200.
                width = iW * height / iH;
            } else {
                height = iH * width / iW;
            }
            // 调整大小
            if (sf) {
                Matrix matrix = new Matrix();
                matrix.postScale(1.0f * width / iW, 1.0f * height / iH);
                img = Bitmap.createBitmap(imgOrg,0,0,iW,iH, matrix, true);
                this.transformImageDebug(img, "压缩", debug);
            }
        }
        
        // 转换为点阵图
        ByteArrayOutputStream stream = new ByteArrayOutputStream((height / 8 + 1) * width + (height / 8 + 1) * 9);

        // The same 8-byte header starts each band. Byte 2 is left at 0, and bytes 6 and 7 hold the
        // width as low then high byte, so width 384 gives 128 and 1.
        byte[] lineHead = new byte[8];
        lineHead[0] = 0x1b;
        lineHead[1] = 0x33;

        lineHead[3] = 0x1b;
        lineHead[4] = 0x2a;
        lineHead[5] = 0x21;
        lineHead[6] = (byte)(width % 256);
        lineHead[7] = (byte)(width / 256);
        // Each band covers rows loopY to loopY + 23. For each column it writes three bytes for
        // those rows, top to bottom, so a band is 8 + 3 × width bytes; rows below the image count
        // as white.
        for (int loopY = 0; loopY < height; loopY = loopY + 24) { // 每次 24 点，表示一行
            try {
                if (loopY > 0) {
                    // A line feed goes between bands, not before the first; the last gets one
                    // after the loop.
                    stream.write(0x0A); // 换行
                }
                stream.write(lineHead); // 写入行头
                for (int x = 0; x < width; x++) {
                    for (int byteY = 0; byteY < 3; byteY++) {
                        byte val = 0x00;
                        for (int bit = 0; bit < 8; bit++) {
                            int y = byteY * 8 + loopY + bit;
                            int gray = 255;
                            if (y < height) {
                                int color = img.getPixel(x, y);
                                int r = Color.red(color);
                                int g = Color.green(color);
                                int b = Color.blue(color);
                                // Pixels are turned to gray with fixed red, green and blue
                                // weights; a gray below 128 sets bit 7 - bit, so the top row of
                                // each byte is its highest bit.
                                gray = (int) (0.299 * r + 0.587 * g + 0.114 * b);
                            }
                            if (gray < 128) {
                                val = (byte)(val + (1 << (7 - bit) & 0xff));
                            }
                        }
                        stream.write(val);
                    }
                }
            } catch (IOException e) { break; }
        }
        // Example: height 48 gives two bands, so the output is header and data, a line feed,
        // header and data, then this final line feed.
        stream.write(0x0A); // 最后一行也要换行才会打印

        return stream.toByteArray();
    }

}
