/*
 * Plays a list of sound IDs one after another on the ring stream. Each ID maps either to a raw
 * resource in the static table or to an MP3 that is downloaded once from the server into the
 * cache. play() starts a background thread that downloads missing files, prepares one MediaPlayer
 * per ID in list order while summing their lengths, reports ready, then calls next(). Each
 * player's completion releases it and calls next(), which starts the following player or, after
 * the last one, marks the run ended and reports a normal end. stop() and next() share curIdx,
 * isEnd and players under the instance lock, and NewSinglePlayer keeps one run going at a time.
 */
package ae.melvovel.app.client;

import ae.melvovel.app.Base;
import ae.melvovel.app.R;
import ae.melvovel.app.tool.Load;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PlaySounds implements MediaPlayer.OnCompletionListener {
    /**
     * 定义单个音频对象
     */
    public static class Sound {
        /**
         * True for a sound fetched from the server and cached as a file; such a sound carries an
         * empty Name and an RID of 0, and only its ID is used.
         */
        public final boolean IsPath;
        public final int ID;
        public final String Name;
        public final int RID;

        private Sound(int id, String name, int rid) {
            this.IsPath = false;
            this.ID = id;
            this.Name = name;
            this.RID = rid;
        }

        private Sound(int id) {
            this.IsPath = true;
            this.ID = id;
            this.Name = "";
            this.RID = 0;
        }

        /**
         * Cache folder for downloaded sounds; load() creates it before writing, and path() names
         * each file by ID, so ID 500 becomes .../playsounds/500.mp3.
         */
        public String folder(Context ctx) {
            return ctx.getCacheDir() + "/playsounds";
        }

        public String path(Context ctx) {
            return this.folder(ctx) + "/" + this.ID + ".mp3";
        }
    }


    /**
     * Both lookups are filled only by _Reg in the static block; a repeated ID or name would
     * replace the earlier entry in that map.
     */
    private static SparseArray<Sound> MappingID = new SparseArray<>();
    private static HashMap<String, Sound> MappingName = new HashMap<>();
    private static void _Reg(int id, String name, int rid) {
        Sound sound = new Sound(id, name, rid);
        MappingID.put(sound.ID, sound);
        MappingName.put(sound.Name, sound);
    }
    /**
     * Gives 0 for a name that is not in the table; every registered ID is non-zero.
     */
    public static int SoundIDFromNameOrZero(String name) {
        Sound sound = MappingName.get(name);
        return sound == null ? 0 : sound.ID;
    }
    static {
        // 金额
        _Reg(101, "money0",R.raw.money0);
        // Any ID not registered here is treated by load() as a server sound to download.
        _Reg(111, "money1",R.raw.money1);
        _Reg(121, "money2",R.raw.money2);
        _Reg(131, "money3",R.raw.money3);
        _Reg(141, "money4",R.raw.money4);
        _Reg(151, "money5",R.raw.money5);
        _Reg(161, "money6",R.raw.money6);
        _Reg(171, "money7",R.raw.money7);
        _Reg(181, "money8",R.raw.money8);
        _Reg(191, "money9",R.raw.money9);

        _Reg(201, "moneydot",R.raw.moneydot);
        _Reg(211, "moneyten",R.raw.moneyten);
        _Reg(221, "moneyhundred",R.raw.moneyhundred);
        _Reg(231, "moneythousand",R.raw.moneythousand);
        _Reg(241, "moneytenthousand",R.raw.moneytenthousand);
        _Reg(251, "moneytenmillion",R.raw.moneytenmillion);

        _Reg(261, "moneyyuan",R.raw.moneyyuan);
        _Reg(271, "moneyshoukuan",R.raw.moneyshoukuan);

        // 提醒
        _Reg(301, "dingding",R.raw.dingding);
        _Reg(311, "neworder",R.raw.neworder);
        _Reg(321, "cuidan", R.raw.cuidan);

        // 事务
        _Reg(401, "jishichuli",R.raw.jishichuli);
        _Reg(411, "importantmission",R.raw.importantmission);
    }
    

    /**
     * 获取播放器动作回调
     */
    public interface PlaySoundsCallback {
        /**
         * ready gets the summed length in milliseconds of all prepared sounds. end gets isCancel
         * false and an empty message after the last sound, and true with a reason after stop() or
         * a failed download or prepare.
         */
        public void ready(long duration);
        public void end(boolean isCancel, String message);
    }

    /**
     * Stopping the previous run fires that run's end callback with isCancel true; the new instance
     * stays silent until play() is called.
     */
    private static PlaySounds _SinglePlayer;
    public static PlaySounds NewSinglePlayer(Context ctx, int[] list, PlaySoundsCallback callback) {
        if (_SinglePlayer != null) {
            _SinglePlayer.stop();
        }

        _SinglePlayer = new PlaySounds(ctx, list, callback);
        return _SinglePlayer;
    }

    /**
     * Stays -1 until playback begins; next() raises it before each start, so during playback it
     * indexes the player now sounding.
     */
    private int curIdx = -1;
    /**
     * volatile because the load thread reads it between steps while stop() and next() set it under
     * the lock; once true it stays true and each later step is skipped.
     */
    private volatile boolean isEnd = false;
    private int[] list;
    private PlaySoundsCallback callback;
    private Context ctx;
    /**
     * Index i holds the player for list entry i; players below curIdx were already released in
     * onCompletion.
     */
    private ArrayList<MediaPlayer> players = new ArrayList<>();
    public PlaySounds(Context ctx, int[] list, PlaySoundsCallback callback) {
        this.ctx = ctx;
        this.list = list;
        this.callback = callback;
    }

    public void play() {
        this.load();
    }

    /**
     * Runs only once, because of isEnd. The player at curIdx is stopped, and it and every later
     * prepared player are released (earlier ones were released as each finished).
     */
    public synchronized void stop() {
        if (this.isEnd) {
            return;
        }
        this.isEnd = true;

        // Before playback begins curIdx is -1, so no player is stopped and the loop below releases
        // every prepared player from index 0.
        if (this.curIdx > -1 && this.curIdx < this.players.size()) {
            MediaPlayer player = this.players.get(this.curIdx);
            player.pause();
            player.stop();
            player.release();
        }
        for (int i = this.curIdx + 1; i < this.players.size(); i++) {
            this.players.get(i).release();
        }

        // The cancel callback runs on the thread that called stop(), while it holds the instance
        // lock.
        this.callback.end(true, "终止播放");
        return;
    }

    private void load() {
        PlaySounds listener = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Sound> sounds = new ArrayList<>(); // 待播放的声音列表
                ArrayList<Sound> lose = new ArrayList<>(); // 待下载的云资源列表
                // A repeated unknown ID adds two entries to lose; the second is skipped at the
                // exists check once the first has written the file.
                for (int i = 0; i < list.length; i++) {
                    int val = list[i];
                    Sound sound = MappingID.get(val);
                    if (sound == null) {
                        sound = new Sound(val);
                        lose.add(sound);
                    }
                    sounds.add(sound);
                }

                // 处理云资源下载
                while (!isEnd && lose.size() > 0) {
                    // Entries are taken from the end, so downloads run in reverse list order, and
                    // a stop() ends the loop before the next download.
                    Sound sound = lose.get(lose.size() - 1);
                    lose.remove(lose.size() - 1);

                    File file = new File(sound.path(ctx));
                    // A file cached by an earlier run is reused without contacting the server.
                    if (file.exists()) {
                        continue;
                    }
                    // 下载云资源
                    new File(sound.folder(ctx)).mkdirs();
                    try {
                        // 下载声音数据
                        Load load = new Load(Base.GetBaseUrl() + "/api/pushplaysound?action=load&type=" + sound.ID);
                        load.setMaxReadDataSize(2 * 1024 * 1024); // 最大接收2M
                        byte[] byts = load.getBytes();
                        load.close();
                        // Any other status ends the run with a message carrying that status, and
                        // no file is written.
                        if (load.getStatus() == 200) {
                            // 写入本地缓存
                            FileOutputStream fos = new FileOutputStream(file);
                            try {
                                fos.write(byts);
                            } finally {
                                fos.close();
                            }
                        } else {
                            callback.end(true, sound.ID + "声音资源下载失败[" + load.getStatus() + "]");
                            return;
                        }
                    } catch (Exception e) {
                        // A partly written file would pass the exists check above from then on.
                        file.delete();
                        callback.end(true, sound.ID + "声音资源下载失败:" + e.getMessage());
                        return;
                    }
                }

                // 循环声音准备声音列表
                long duration = 0; // 全部播放总时长，毫秒
                // One player is prepared per list entry, repeats included, so a list of three IDs
                // gives three players.
                for (int i = 0; !isEnd && i < sounds.size(); i++) {
                    Sound sound = sounds.get(i);
                    MediaPlayer mp = new MediaPlayer();
                    try {
                        // 设置类型
                        mp.setAudioStreamType(AudioManager.STREAM_RING); // 铃声声音类型
                        // This instance receives every completion, so playback advances through
                        // next() in list order.
                        mp.setOnCompletionListener(listener); // 使用当前类监听完成事件
                        if (sound.IsPath) {
                            mp.setDataSource(sound.path(ctx));
                        } else {
                            // openRawResourceFd gives a descriptor plus the offset and length of
                            // the raw resource inside the package; the descriptor is closed once
                            // setDataSource has it.
                            AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(sound.RID);
                            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                        }
                        mp.prepare();
                        // 获取音频时长
                        int d = mp.getDuration();
                        // getDuration gives -1 when the length is unknown; such a sound adds
                        // nothing, so ready can report less than the real total.
                        if (d > 0) {
                            duration = duration + d; // 累计播放声音时长(毫秒)
                        }
                        synchronized (listener) {
                            // A player prepared after stop() is released at once, as stop() did with
                            // the rest.
                            if (isEnd) mp.release();
                            else players.add(mp);
                        }
                    } catch (Exception e) {
                        // On any failure every player prepared so far is released, and the run
                        // ends with the failing sound's ID.
                        mp.release();
                        synchronized (listener) {
                            for (MediaPlayer prepared : players) prepared.release();
                            players.clear();
                        }
                        callback.end(true, sound.ID + "声音准备失败");
                        return;
                    }
                }

                // 回执准备回调
                if (!isEnd) {
                    callback.ready(duration);
                }
                // next() is also reached after a stop(); it then returns at once because isEnd is
                // set.
                next(); // 开始播放
            }
        }).start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Each finished player is released here, which is why stop() only touches players from
        // curIdx on.
        mp.release(); // 释放刚播放完毕的音乐
        next(); // 播放下一个
    }

    private synchronized void next() {
        if (this.isEnd) {
            return;
        }
        this.curIdx = this.curIdx + 1; // 指向下一个音频下标
        // Example: with two players, curIdx becomes 0 and then 1 to start them, and the third call
        // makes it 2, which ends the run; an empty list ends on the first call.
        if (this.curIdx >= this.players.size()) {

            // 播放全部结束
            this.isEnd = true;
            this.callback.end(false, "");
            return;
        }

        // 没有播放完，交给下一个播放器播放
        this.players.get(this.curIdx).start();
    }

}
