/*
 * Wraps an IBluzIO in an IoChannel, turns public setter and query calls into numeric commands with
 * up to two int arguments and an optional byte payload, and turns replies back into typed listener
 * callbacks. Most query methods store a listener first and then send a request key. Replies arrive
 * through dispatchMessage, which handles three ids at once on the calling thread and posts all
 * other ids to a Handler created in the constructor. The Handler parses each payload with
 * BluzTypes record classes at fixed entry sizes and calls the matching listener, clearing several
 * of them after one delivery. Ids with no dedicated case go to the custom command and custom data
 * listeners.
 */
package app.pelmetro.client;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.pelmetro.client.BluzTypes.AudioInfo;
import app.pelmetro.client.BluzTypes.ChannelInfo;
import app.pelmetro.client.BluzTypes.DeviceEntry;
import app.pelmetro.client.BluzTypes.ExtInfo;
import app.pelmetro.client.BluzTypes.FileEntry;
import app.pelmetro.client.BluzTypes.Header;
import app.pelmetro.client.BluzTypes.Metadata;
import app.pelmetro.client.BluzTypes.PlayListEntry;
import app.pelmetro.client.BluzTypes.PlaylistItem;
import app.pelmetro.client.BluzTypes.StatusInfo;
import app.pelmetro.client.BluzTypes.TrackInfo;
import app.pelmetro.client.BluzTypes.UsbInfo;
import app.pelmetro.custom.CustomDataFactory;

import com.actions.ibluz.factory.IBluzIO;

import java.util.ArrayList;

/**
 * 该类将BluzIO封装成各种对外接口。包括向设备发送命令以及解析设备返回的消息。 <br>
 *
 * 该类的使用非常简单，对应用而言，只需要满足一个条件即可：提供一个实现了BluzIO接口的对象以构造该类。 <br>
 *
 * 所有发送给bluz设备的命令，根据命令的不同可能附带一定数量的参数。<br>
 * 本类对外提供的设置接口最终都会转换为发给bluz的命令。<br>
 * 应用给该类提供BluzIO对象的同时必须也要实现该类中定义的一系列listener以获取bluz返回的数据，并使用该类定义的一系列类来解析返回的数据。<br>
 * @see IBluzIO
 * @see BluzCallbacks.MessageSink
 * @see BluzTypes
 */
public class BluzClient implements BluzCallbacks.MessageSink {

	/**
	 * There is one slot per reply kind. A later registration replaces the earlier one, and when a
	 * slot is null the matching reply is dropped without being parsed.
	 */
	private BluzTypes.DeviceListener deviceListener = null;
	private BluzTypes.PlaylistListener playlistListener = null;
	private BluzTypes.FileListener fileListener = null;
	private BluzTypes.StatusListener statusListener = null;
	private BluzTypes.FolderListener folderListener = null;
	private BluzTypes.PlaybackListener playbackListener = null;
	private BluzTypes.TrackInfoListener trackInfoListener = null;
	private BluzTypes.DataListener dataListener = null;
	private BluzTypes.ItemListener itemListener = null;
	private BluzTypes.CommandListener customListener = null;
	private BluzTypes.CommandListener featureListener = null;
	private BluzTypes.CustomDataListener customDataListener = null;

	private IoChannel channel = null;

	/**
	 * 构造函数
	 *
	 * @param io
	 *            实现了BluzIO接口的对象
	 */
	public BluzClient(IBluzIO io) {
		this.channel = new IoChannel(io);
		this.channel.init();
		// The sink is registered before initHandler runs, so any message bound for the Handler in
		// that window takes the "Handler not ready yet" branch and is lost.
		this.channel.setMessageSink(this);
		// new Handler() binds to the Looper of the constructing thread, so the constructor must
		// run on a thread with a Looper, and every handleMessage callback runs on that thread.
		this.initHandler();
	}

	private void sendKey(int key) {
		// Integer.MIN_VALUE fills each argument slot the caller has no value for. The helpers
		// below differ only in which of arg1, arg2 and data they supply.
		sendRaw(key, Integer.MIN_VALUE, Integer.MIN_VALUE, null);
	}

	private void sendArg(int key, int arg1) {
		sendRaw(key, arg1, Integer.MIN_VALUE, null);
	}

	private void sendArgData(int key, int arg1, byte[] data) {
		sendRaw(key, arg1, Integer.MIN_VALUE, data);
	}

	private void sendArgs(int key, int arg1, int arg2) {
		sendRaw(key, arg1, arg2, null);
	}

	private void sendKeyData(int key, byte[] data) {
		sendRaw(key, Integer.MIN_VALUE, Integer.MIN_VALUE, data);
	}

	private void sendRaw(int key, int arg1, int arg2, byte[] data) {
		// Every command path except sendBytes ends here.
		channel.send(key, arg1, arg2, data);
	}

	/**
	 * 使能IO读写指令
	 *
	 * @param enable
	 */
	public void setEnabled(boolean enable) {
		this.channel.setEnabled(enable);
	}

	/**
	 * 添加对音频播放状态变化的监听者。<br>
	 * 状态信息的解析参考{@link BluzTypes.Header}
	 *
	 * @param listener 状态监听者
	 */
	public void setPlaybackListener(BluzTypes.PlaybackListener listener) {
		// The listener is stored before the request is sent, so it is already in place when a
		// reply is dispatched.
		this.playbackListener = listener;
		this.sendKey(20736);
	}

	/**
	 * 设置设备信息
	 *
	 * @param info 设备信息{@link BluzTypes.DeviceInfo}
	 */
	public void setDeviceInfo(BluzTypes.DeviceInfo info) {
		this.sendArgData(21248, 0, info.toBytes());
	}

	/**
	 * 设置系统音频模式（音源选择）
	 *
	 * @param id 模式ID
	 */
	public void setMode(int id) {
		// Listed ids map to fixed keys. Any other id is masked to its low 8 bits and added to
		// 20480, so id 6 gives 20486, and id 262 (262 & 0xff = 6) also gives 20486.
		int key = 0;
		switch (id) {
		case 0:
			key = 20490;
			break;
		case 1:
			key = 20495;
			break;
		case 2:
			key = 20496;
			break;
		case 3:
			key = 20492;
			break;
		case 4:
			key = 20493;
			break;
		case 5:
			key = 20501;
			break;
		case 8:
			key = 20494;
			break;
		case 9:
			key = 20498;
			break;
		case 10:
			key = 20497;
			break;
		case 13:
			key = 20499;
			break;
		case 21:
			key = 20500;
			break;
		default:
			key = 20480;
			key += (id & 0xff);
			break;
		}
		this.sendKey(key);
	}

	/**
	 * 设置播放音量
	 *
	 * @param volume 音量值
	 */
	public void setVolume(int volume) {
		// This shares key 21248 with setDeviceInfo, setPlayMode, setParam and setDaeParam, and
		// arg1 (0 to 4) tells those commands apart.
		this.sendArgs(21248, 1, volume);
	}

	/**
	 * 重置设备
	 */
	public void resetDevice() {
		this.sendKey(17170);
	}

	/**
	 * 设置蓝牙超时时间
	 *
	 * @param timeout
	 *            超时时间
	 */
	public void setTimeout(int timeout) {
		// Key 21250 is shared with setDeviceId; arg1 is 0 here and 1 there.
		this.sendArgs(
				21250,
				0,
				timeout);
	}

	/**
	 * 设置设备ID
	 *
	 * @param id 设备ID
	 */
	public void setDeviceId(int id) {
		this.sendArgs(
				21250,
				1,
				id);
	}

	/**
	 * 设置播放模式
	 *
	 * @param mode 播放模式
	 */
	public void setPlayMode(int mode) {
		this.sendArgs(21248, 2, mode);
	}

	/**
	 * 设置参数
	 *
	 * @param param
	 *            参数
	 */
	public void setParam(BluzTypes.Param param) {
		this.sendArgs(21248, 3, param.getValue());
	}

	/**
	 * 设置音效
	 *
	 * @param param
	 *            参数
	 */
	public void setDaeParam(BluzTypes.DaeParam param) {
		this.sendRaw(
				21248,
				4,
				0,
				param.toBytes());
	}

	/**
	 * 添加对文件夹列表的监听者
	 *
	 * @param listener 监听者接口
	 */
	public void setFolderListener(BluzTypes.FolderListener listener) {
		this.folderListener = listener;
		this.sendKey(20739);
	}

	/**
	 * 查询某些特殊功能支持与否
	 *
	 * @param listener 在收到回复后会调用该接口
	 */
	public void queryFeatures(BluzTypes.CommandListener listener) {
		// featureListener is not cleared after the answer, so it keeps receiving later feature
		// answers until it is replaced.
		this.featureListener = listener;
		Log.i("BluzClient", "send QUE_SUPPORT_FEATURE");
		this.sendKey(20738);
	}

	/**
	 * 发送自定义命令
	 *
	 * @param cmd 命令
	 * @param arg1 参数1
	 * @param arg2 参数2
	 * @param data 命令附带的数据
	 */
	public void sendCommand(int cmd, int arg1, int arg2, byte[] data) {
		this.sendRaw(cmd, arg1, arg2, data);
	}

	/**
	 * 直接发送字节流
	 *
	 * @param bytes 字节流
	 */
	public void sendBytes(byte[] bytes) {
		// This goes through channel.write instead of the key and argument path that every other
		// command uses.
		channel.write(bytes);
	}

	/**
	 * 添加自定义命令监听者
	 *
	 * @param listener 监听者接口
	 */
	public void setCustomListener(BluzTypes.CommandListener listener) {
		this.customListener = listener;
	}

	/**
	 * 添加自定义命令的数据返回监听者
	 *
	 * @param listener 监听者接口
	 */
	public void setCustomDataListener(BluzTypes.CustomDataListener listener) {
		this.customDataListener = listener;
	}

	/**
	 * 添加对播放列表的监听者
	 *
	 * @param listener
	 *            监听者接口
	 */
	public void setPlaylistListener(BluzTypes.PlaylistListener listener) {
		this.playlistListener = listener;
		this.sendKey(20784);
	}

	/**
	 * 设置播放列表项
	 *
	 * @param start
	 *            位置
	 * @param isPlaylist
	 *            开关标志
	 * @param entry
	 *            播放列表项，可以为null
	 */
	public void setPlayListEntry(int start, boolean isPlaylist, BluzTypes.PlayListEntry entry) {
		// isPlaylist travels as 1 or 0 in arg2, and a null entry sends the command with no
		// payload.
		this.sendRaw(
				21296,
				start,
				isPlaylist ? 1 : 0,
				entry == null ? null : entry.toBytes()
				);
	}

	/**
	 * 从播放列表中选择要播放的歌曲
	 *
	 * @param index
	 *            选择的歌曲位置
	 */
	public void selectItem(int index) {
		this.sendArg(21297, index);
	}

	/**
	 * 添加对文件列表的监听
	 *
	 * @param listener 监听者接口
	 */
	public void setFileListener(BluzTypes.FileListener listener) {
		this.fileListener = listener;
		this.sendKey(20785);
	}

	/**
	 * 播放
	 */
	public void play() {
		this.sendKey(17196);
	}

	/**
	 * 暂停
	 */
	public void pause() {
		this.sendKey(17197);
	}

	/**
	 * 设置条目
	 *
	 * @param param
	 *            参数
	 */
	public void setItem(BluzTypes.StatusInfo param) {
		this.sendRaw(
				21298,
				0,
				0,
				param.toBytes());
	}

	/**
	 * 查询文件夹列表并注册监听
	 *
	 * @param listener
	 *            监听者接口
	 */
	public void queryFolder(BluzTypes.FolderListener listener) {
		this.folderListener = listener;
		// The listener goes into the same slot as setFolderListener, so whichever was registered
		// last receives the next folder reply.
		this.sendArg(
				20786,
				-1);
	}

	/**
	 * 添加对当前状态的监听者
	 *
	 * @param listener 监听者接口
	 */
	public void setStatusListener(BluzTypes.StatusListener listener) {
		this.statusListener = listener;
		this.sendKey(20787);
	}

	/**
	 * 添加设备列表监听者
	 *
	 * @param listener
	 *            监听者接口
	 */
	public void setDeviceListener(BluzTypes.DeviceListener listener) {
		this.deviceListener = listener;
		this.sendKey(20768);
	}

	/**
	 * 设置频道
	 *
	 * @param index
	 *            频道号
	 */
	public void setChannel(int index) {
		this.sendArg(21281, index);
	}

	/**
	 * 切换到下一曲
	 */
	public void next() {
		this.sendKey(17187);
	}

	/**
	 * 切换到上一曲
	 */
	public void previous() {
		this.sendKey(17188);
	}

	/**
	 * 快进
	 */
	public void fastForward() {
		this.sendKey(17191);
	}

	/**
	 * 设置波段
	 *
	 * @param index
	 *            波段号
	 */
	public void setBand(int index) {
		this.sendArg(21280, index);
	}

	/**
	 * 查询播放状态
	 */
	public void queryStatus() {
		this.sendArg(
				21249,
				0);
	}

	/**
	 * 请求播放指定歌曲
	 *
	 * @param index
	 *            曲目号
	 */
	public void selectTrack(int index) {
		this.sendArg(21265, index);
	}

	/**
	 * 获取BTChip信息
	 */
	public void requestInfo() {
		this.sendKey(17163);
	}

	/**
	 * 获取BTChip状态
	 */
	public void requestStatus() {
		this.sendKey(17164);
	}

	/**
	 * 获取BTChip的版本号
	 */
	public void requestVersion() {
		this.sendKey(17165);
	}

	/**
	 * 获取BT系统当前的状态信息
	 */
	public void requestState() {
		this.sendKey(17166);
	}

	/**
	 * 设置播放循环模式
	 *
	 * @param mode 循环模式
	 */
	public void setRepeat(int mode) {
		this.sendArgs(
				21264,
				0,
				mode);
	}

	/**
	 * 添加对当前曲目信息的监听
	 *
	 * @param listener
	 *            参数
	 */
	public void setTrackInfoListener(BluzTypes.TrackInfoListener listener) {
		this.trackInfoListener = listener;
		this.sendKey(20752);
	}

	/**
	 * 添加对数据消息的监听
	 *
	 * @param listener
	 *            参数
	 */
	public void setDataListener(BluzTypes.DataListener listener) {
		this.dataListener = listener;
		this.sendKey(20753);
	}

	/**
	 * 获取Bluz设备上的列表项。
	 *
	 * @param type 起始位置
	 * @param start 数量
	 * @param listener data listener
	 *
	 */
	public void queryItems(int type, int start, BluzTypes.ItemListener listener) {
		this.itemListener = listener;
		// itemListener is never cleared after a reply, so it receives every later item list until
		// it is replaced.
		this.sendArgs(20754, type, start);
	}

	/**
	 * 写入数据
	 *
	 * @param data 数据
	 */
	public void writeBuffer(byte[] data) {
		this.sendKeyData(21266, data);
	}

	/**
	 * 获取BTChip的ID
	 */
	public void requestId() {
		this.sendKey(17163);
	}

	/**
	 * 获取BTChip的名称
	 */
	public void requestName() {
		this.sendKey(17164);
	}

	/**
	 * 获取BTChip的时间
	 */
	public void requestTime() {
		this.sendKey(17176);
	}

	/**
	 * 获取BTChip支持的功能
	 */
	public void requestCapabilities() {
		this.sendKey(17163);
	}

	// these messages bypass the handler and are dispatched on the calling thread
	private boolean isMainThreadMessage(int msgid){
		if ((msgid == 16643)
			|| (msgid == 16690)
			|| (msgid == 16642)) {
			return false;
		}
		// All other ids, including unknown ones, go through the Handler.
		return true;
	}

	private void dispatchNonMainThread(int id, int arg1, int arg2, byte[] data){
		switch(id) {
			case 16642: {
				Log.i("BluzClient", "Ans_SUPPORT_FEATURE :" + arg1);
				// featureValue is only updated while a listener is registered, and it later sets
				// the PlaylistItem entry size for item-list replies.
				if (this.featureListener != null) {
					this.featureValue = arg1;
					this.featureListener.onCommand(id, arg1, arg2, data);
				}
			} break;

			case 16643:
			case 16690: {
				Log.i(
					"BluzClient", "ANS_MUSIC_FOLDER :" + arg1);

				if (this.folderListener != null) {
					ArrayList<BluzTypes.FolderEntry> array = new ArrayList<BluzTypes.FolderEntry>();
					// arg1 carries the entry count claimed by the reply, and entryCount caps it to
					// what the payload can hold.
					int count = entryCount(arg1, data, BluzTypes.FolderEntry.size());
					for (int i = 0; i < count; i++) {
						BluzTypes.FolderEntry folder = new BluzTypes.FolderEntry(
								data,
								i * BluzTypes.FolderEntry.size());
						array.add(folder);
					}
					this.folderListener.onFolderList(array);
					// The folder listener is cleared after one delivery, so another folder reply
					// needs a new registration.
					this.folderListener = null;
				}
			} break;

			default: {
				Log.w("BluzClient", "invalid command in non main thread:" + id);

			} break;
		}
	}

	private static int entryCount(int count, byte[] data, int entrySize) {
		// A null payload or a non-positive entry size yields no entries instead of a division
		// error.
		if (data == null || entrySize <= 0) {
			return 0;
		}
		// For example, count 5 with 100 bytes and an entry size of 30 gives min(5, 3) = 3. A
		// negative count returns negative, so the callers' loops do not run.
		return Math.min(count, data.length / entrySize);
	}

	@Override
	public void dispatchMessage(int id, int arg1, int arg2, byte[] data){
		// Handler messages are delivered asynchronously in posting order; the other ids run their
		// listeners synchronously on the thread that called dispatchMessage.
		if (this.isMainThreadMessage(id)){
			if (this.handler != null) {
				Message msg = this.handler.obtainMessage(id, arg1, arg2, data);
				this.handler.sendMessage(msg);
			} else {
				Log.w("BluzClient", "Handler not ready yet");
			}
		} else {
			Log.i("BluzClient", "notify dealNonMainThread");
			this.dispatchNonMainThread(id, arg1, arg2, data);
		}
	}

	/**
	 * It stays -1 until a feature answer arrives while featureListener is set. It is written on
	 * the thread calling dispatchMessage and read on the Handler's thread.
	 */
	private int featureValue = -1;
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// msg.obj can be null
				byte[] data = (byte[]) msg.obj;

				// Verbose logging is skipped for 0x4100, which equals 16640, the playback status
				// id handled below.
				if (msg.what != 0x4100){
					Log.v("BluzClient", "msg what:" + msg.what);
				}
				switch (msg.what) {

				case 16640: {
					if (playbackListener != null) {

						Metadata meta = null;
						ExtInfo  ext = null;
						AudioInfo audio = null;
						ChannelInfo channel = null;
						UsbInfo usb = null;

						int ofs = 0;

						// The header is always read from offset 0, and any detail record starts
						// right after it at Header.size().
						Header header = new Header(data, ofs);
						// When the payload is no longer than the header, all five detail objects
						// stay null and the listener receives only the header.
						if (data.length > Header.size()) {

							ofs += Header.size();

							// header.mode picks which single record type the rest of the payload
							// is parsed as; modes not listed here are read as Metadata.
							switch (header.mode) {

							case 3: {
								audio = new AudioInfo(data, ofs);
								break;
							}

							case 4: {
								ext = new ExtInfo(data, ofs);
								break;
							}

							case 5: {
								usb = new UsbInfo(data, ofs);
								break;
							}

							case 13:
							case 21: {
								channel = new ChannelInfo(data, ofs);
								break;
							}

							default: {
								meta = new Metadata(data, ofs);
								break;
							}

							}
						}

						// At most one of the five detail arguments is non-null, so the listener
						// has to check all of them.
						playbackListener.onPlaybackStatus(header, meta, ext, audio, channel, usb);
					}

				}
					break;

				case 16688: {
					if (playlistListener != null) {
						ArrayList<PlayListEntry> array = new ArrayList<PlayListEntry>();
						// Entries are read while a whole entry still fits. With an entry size of
						// 10 and 25 bytes, entries come from offsets 0 and 10, and the last 5
						// bytes are ignored.
						for (int i = 0; data != null && i + PlayListEntry.size() <= data.length; i += PlayListEntry
								.size()) {
							PlayListEntry entry = new PlayListEntry(data, i);
							array.add(entry);
						}
						playlistListener.onPlaylist(array);
						// The playlist listener is one-shot: it is cleared so the next playlist
						// reply is ignored until setPlaylistListener is called again.
						playlistListener = null;
					}
				}
					break;

				case 16689: {
					if (fileListener != null) {
						ArrayList<FileEntry> array = new ArrayList<FileEntry>();
						// Unlike the playlist and device loops, the count here comes from
						// msg.arg1, capped by the payload length.
						int count = entryCount(msg.arg1, data, FileEntry.size());
						for (int i = 0; i < count; i++) {
							FileEntry file = new FileEntry(data,
									i * FileEntry.size());
							array.add(file);
						}
						fileListener.onFileList(array);
						fileListener = null;
					}
				}
					break;

				case 16691: {
					if (statusListener != null) {
						StatusInfo info = new StatusInfo(data, 0);
						statusListener.onStatus(info);
						statusListener = null;
					}
				}
					break;

				case 16656: {
					if (trackInfoListener != null) {
						TrackInfo info = new TrackInfo(data, 0);
						trackInfoListener.onTrackInfo(info);
						trackInfoListener = null;
					}
				}
					break;

				case 16657: {
					if (dataListener != null) {
						dataListener.onData(msg.arg1, data);
						dataListener = null;
					}
				}
					break;

				case 16672: {
					if (deviceListener != null) {
						ArrayList<DeviceEntry> array = new ArrayList<DeviceEntry>();
						for (int i = 0; data != null && i + DeviceEntry.size() <= data.length; i += DeviceEntry.size()) {
							DeviceEntry item = new DeviceEntry(data, i);
							array.add(item);
						}
						deviceListener.onDeviceList(array);
						deviceListener = null;
					}
				}
					break;

				case 16658:{
					if (itemListener != null) {
						ArrayList<PlaylistItem> array = new ArrayList<PlaylistItem>();
						// The entry size depends on featureValue, so item lists parse differently
						// before and after a feature answer has been stored.
						int count = entryCount(msg.arg1, data, PlaylistItem.size(featureValue));
						for (int i = 0; i < count; i++) {
							PlaylistItem item = new PlaylistItem(
								data,
								i * PlaylistItem.size(featureValue),
								featureValue);
							array.add(item);
						}
						itemListener.onItemList(array);
					}
				} break;

				// Both custom listeners may be set, and then both receive the same message,
				// command listener first.
				default: {
					if (customListener != null) {
						Log.i("BluzClient", "OnCustomInfoListener");
						customListener.onCommand(
							msg.what,
							msg.arg1,
							msg.arg2, data);
					}
					if (customDataListener != null) {
						Log.v("BluzClient", "handle custom data" + msg.what);

						// CustomDataFactory builds the object passed to the listener from the raw
						// id, arguments and payload.
						customDataListener.onCustomData(CustomDataFactory.create(
							msg.what,
							msg.arg1,
							msg.arg2, data));
					}
				} break;
				}

			}
		};
	}

	/**
	 * The handler is null until initHandler runs in the constructor, and dispatchMessage checks it
	 * before posting.
	 */
	private Handler handler = null;
}
