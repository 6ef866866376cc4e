/*
 * Reads per-channel stream data through FSApi, turns it into bitmaps and paints them on this
 * surface, either one channel at full width or all four in quadrants. Two polling threads fill
 * frames: decodeChannel handles the active channel and decodeBackgroundChannel handles the others.
 * Both start a channel through initDecoder and track its progress in frameCount. RenderThread
 * scales frames into scaledFrames and draws them with drawSingle or drawGrid, using layout values
 * that layoutVideo and layoutChannel compute on the decode side. AppState.lockArray guards each
 * channel's decoder calls, and AppState.frameLock spans each render pass.
 */
package com.jallevan.newipc.sevenlinks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jallevan.H264.H264Decoder;
import com.jallevan.control.AppState;
import com.jallevan.control.DeviceConnector;
import com.jallevan.sdk.AVStreamData;
import com.jallevan.sdk.FSApi;
import com.jallevan.stream.SnapshotLoader;

import java.nio.ByteBuffer;

/**
 * Shows up to four camera channels, either one at a time or in a 2x2 grid. A render thread draws
 * every 30 ms, and two decode threads poll every 20 ms, one for the current channel and one for
 * the others. Every per-channel array has 4 entries, so AppState.activeChannel must be 0 to 3.
 */
public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Used only for countOnlineDevices, which gates both decoding and drawing.
	 */
	private DeviceConnector channelManager;
	/**
	 * Set by enableChannel and cleared by disableChannel; a channel is decoded and drawn only
	 * while true, and the draw passes drop its frame while it is false and not busy.
	 */
	private boolean[] channelEnabled = new boolean[4];
	/**
	 * RenderThread loops while this is true; surfaceDestroyed clears it under frameLock, so a
	 * render pass already under way finishes first.
	 */
	private boolean surfaceReady = false;
	/**
	 * Full-size picture per channel. For streamType 1 or higher this is one reusable RGB_565
	 * bitmap that decoded pixels are copied into; otherwise it is replaced by each image
	 * BitmapFactory decodes. Null means nothing to show.
	 */
	private Bitmap[] frames = new Bitmap[4];
	/**
	 * Rebuilt from frames on every draw pass at the size the current layout asks for.
	 */
	private Bitmap[] scaledFrames = new Bitmap[4];
	/**
	 * Direct buffer of width*height*2 bytes, two per RGB_565 pixel, which the decoder fills and
	 * copyPixelsFromBuffer reads.
	 */
	private ByteBuffer[] pixelBuffers = new ByteBuffer[4];
	private Bitmap recordIcon = null;
	private Bitmap alarmIcon = null;
	/**
	 * One reusable record per channel that every FSApi.getVideoStreamData call overwrites.
	 */
	private AVStreamData[] streamData;
	/**
	 * Zero means the channel must go through initDecoder on its next read; initDecoder sets it to
	 * 1, and each successful copy adds one.
	 */
	private int[] frameCount = new int[4];
	/**
	 * Consecutive empty reads, counted and reset by checkNoData.
	 */
	private int[] noDataCount = new int[4];
	/**
	 * Top-left corner of each channel's image in the non-fullscreen grid, in view pixels.
	 */
	private int[] offsetXs = new int[4];
	private int[] offsetYs = new int[4];
	/**
	 * Top-left corner of each channel's image in the fullscreen grid, in window pixels.
	 */
	private int[] destXs = new int[4];
	private int[] destYs = new int[4];
	/**
	 * Scaled image size per channel for the non-fullscreen grid.
	 */
	private int[] halfViewWidths = new int[4];
	private int[] scaledHalfHeights = new int[4];
	/**
	 * Scaled image size per channel for the fullscreen grid.
	 */
	private int[] destWidths = new int[4];
	private int[] destHeights = new int[4];
	/**
	 * Written by initDecoder only.
	 */
	private Point[] videoSizes = new Point[4];
	private int viewWidth;
	private int viewHeight;
	/**
	 * Single-view placement and size, shared by all channels; whichever channel initDecoder set up
	 * last decides them.
	 */
	private int videoOffsetX;
	private int videoOffsetY;
	private int videoWidth;
	private int videoHeight;
	private H264Decoder decoder;
	/**
	 * Set by disableChannel and consumed by releaseChannel on a decode thread, so the decoder is
	 * torn down on the thread that uses it.
	 */
	private boolean[] resetPending = new boolean[4];
	/**
	 * True while a decode pass for the channel runs, so the draw passes do not null a disabled
	 * channel's frame while it is being written.
	 */
	private boolean[] busy = new boolean[4];
	private DecodeThread decodeThread;
	private SecondaryDecodeThread secondaryDecodeThread;
	private SurfaceHolder holder;
	/**
	 * Holds the locked surface canvas only during a render pass and is null otherwise, which
	 * drawSingle and drawGrid check.
	 */
	private Canvas canvas;
	private Paint blackPaint;
	private Paint redPaint;
	/**
	 * Reused by the zoomed draws: source and destination rectangles recomputed in updateSingleRect
	 * and updateFullRect.
	 */
	private Rect srcRect;
	private Rect dstRect;
	private Context context;
	private RenderThread renderThread;

	/**
	 * Only calls super, so holder, decoder, the threads and all per-channel arrays that need
	 * objects stay unset; the view works only when built with attributes.
	 */
	public MySurfaceView(Context ctx) {
		super(ctx);
	}

	/**
	 * Fills every per-channel slot, loads the two overlay icons, registers this view for surface
	 * callbacks and then starts both decode threads, last, so that every array they index already
	 * exists.
	 */
	public MySurfaceView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		context = ctx;
		channelManager = new DeviceConnector(context);
		streamData = new AVStreamData[4];
		decoder = new H264Decoder();
		for (int i = 0; i < 4; i++) {
			streamData[i] = new AVStreamData();
			resetPending[i] = false;
			channelEnabled[i] = false;
			frameCount[i] = 0;
			noDataCount[i] = 0;
			videoSizes[i] = new Point();
		}
		videoOffsetX = 0;
		videoOffsetY = 0;
		videoWidth = 0;
		videoHeight = 0;
		viewWidth = 0;
		viewHeight = 0;
		recordIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.record_state);
		alarmIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_alrm_show);
		decodeThread = new DecodeThread();
		secondaryDecodeThread = new SecondaryDecodeThread();
		canvas = new Canvas();
		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		redPaint = new Paint();
		redPaint.setColor(Color.RED);
		redPaint.setStrokeWidth(5.0F);
		srcRect = new Rect();
		dstRect = new Rect();
		holder = getHolder();
		// Registering the callback is what lets surfaceCreated start RenderThread and
		// surfaceDestroyed stop it.
		holder.addCallback(this);
		// Before layout the view reports a size of zero, so viewWidth and viewHeight stay 0 here
		// until surfaceCreated or a later refreshLayout reads them again.
		updateScreenSize();
		// The decode threads loop while AppState.isStarted, so channels can be read and
		// initialised before the surface exists.
		decodeThread.start();
		secondaryDecodeThread.start();
	}

	private void updateScreenSize() {
		// The window size is refreshed from the display metrics only while isLandscape is set.
		if (AppState.isLandscape) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			AppState.windowWidth = metrics.widthPixels;
			AppState.windowHeight = metrics.heightPixels;
		}
		// Taken from the view's current size rather than the display, because the single and grid
		// layouts are measured inside this view.
		viewWidth = getWidth();
		viewHeight = getHeight();
	}

	/**
	 * Fits the source to the view width and keeps its aspect ratio, centring it both ways. For a
	 * 1080x1920 view and a 640x480 source, the height is 1080*480/640 = 810, the x offset is 0 and
	 * the y offset is 960-405 = 555. A source taller than the view gives a negative offset, and
	 * the image is cropped. Sizes of zero or less leave the previous layout in place.
	 */
	private void layoutVideo(int sourceWidth, int sourceHeight) {
		if (sourceWidth > 0 && sourceHeight > 0) {
			videoWidth = viewWidth;
			videoHeight = viewWidth * sourceHeight / sourceWidth;
			videoOffsetX = viewWidth / 2 - videoWidth / 2;
			videoOffsetY = viewHeight / 2 - videoHeight / 2;
		}
	}

	/**
	 * Computes both grid layouts at once, the view-based one and the window-based fullscreen one,
	 * so a mode switch needs no re-layout.
	 */
	private void layoutChannel(int sourceWidth, int sourceHeight, int channel) {
		if (sourceWidth > 0 && sourceHeight > 0) {
			halfViewWidths[channel] = viewWidth / 2;
			// The non-fullscreen grid uses half the view width; a 1080-wide view and 640x480
			// source give 540x405.
			scaledHalfHeights[channel] = halfViewWidths[channel] * sourceHeight / sourceWidth;
			destHeights[channel] = AppState.windowHeight / 2;
			// The fullscreen grid sizes from half the window height. A 1920x1080 window and
			// 640x480 source give 720x540. Width is capped at half the window width only in
			// fullscreen mode.
			destWidths[channel] = destHeights[channel] * sourceWidth / sourceHeight;
			if (destWidths[channel] > AppState.windowWidth / 2 && AppState.isFullScreen) {
				destWidths[channel] = AppState.windowWidth / 2;
			}
			// Each channel occupies one quadrant of the 2x2 grid.
			switch (channel) {
				case 0:
					offsetXs[channel] = 0;
					// viewHeight/4 is the middle of the top half, so the image is centred
					// vertically there. A 1000-high view and a scaled height of 405 give 250-202 =
					// 48.
					offsetYs[channel] = viewHeight / 4 - scaledHalfHeights[channel] / 2;
					// windowWidth/4 is the centre of the left column. A 1920 window and a 720
					// width give 480-360 = 120.
					destXs[channel] = AppState.windowWidth / 4 - destWidths[channel] / 2;
					destYs[channel] = AppState.windowHeight / 4 - destHeights[channel] / 2;
					break;
				case 1:
					offsetXs[channel] = halfViewWidths[channel];
					offsetYs[channel] = viewHeight / 4 - scaledHalfHeights[channel] / 2;
					destXs[channel] = AppState.windowWidth * 3 / 4 - destWidths[channel] / 2;
					destYs[channel] = AppState.windowHeight / 4 - destHeights[channel] / 2;
					break;
				case 2:
					offsetXs[channel] = 0;
					offsetYs[channel] = viewHeight * 3 / 4 - scaledHalfHeights[channel] / 2;
					destXs[channel] = AppState.windowWidth / 4 - destWidths[channel] / 2;
					destYs[channel] = AppState.windowHeight * 3 / 4 - destHeights[channel] / 2;
					break;
				case 3:
					offsetXs[channel] = halfViewWidths[channel];
					offsetYs[channel] = viewHeight * 3 / 4 - scaledHalfHeights[channel] / 2;
					destXs[channel] = AppState.windowWidth * 3 / 4 - destWidths[channel] / 2;
					destYs[channel] = AppState.windowHeight * 3 / 4 - destHeights[channel] / 2;
					break;
				default:
					return;
			}
		}
	}

	/**
	 * Re-reads the sizes and recomputes every layout from the bitmaps already decoded. The draw
	 * passes call it when a layout size is still zero, for example when initDecoder ran while the
	 * view had no size yet.
	 */
	private void refreshLayout() {
		updateScreenSize();
		if (frames[AppState.activeChannel] != null) {
			layoutVideo(frames[AppState.activeChannel].getWidth(), frames[AppState.activeChannel].getHeight());
		}
		for (int i = 0; i < 4; i++) {
			// Channels without a config or a frame keep their previous grid values.
			if (AppState.deviceConfigs[i] != null && frames[i] != null)
				layoutChannel(frames[i].getWidth(), frames[i].getHeight(), i);
		}
	}

	/**
	 * The active channel always goes through decodeChannel, which honours the key-frame wait.
	 */
	private void decodeCurrent() {
		decodeChannel(AppState.activeChannel);
	}

	/**
	 * Called only in grid view. Skips the active channel, which DecodeThread already handles, and
	 * any channel that is unconfigured, disabled, logging in, or any channel at all while the app
	 * is in the background.
	 */
	private void decodeOthers() {
		int currentChannel = AppState.activeChannel;
		for (int ch = 0; ch < 4; ch++) {
			if (ch != currentChannel && AppState.deviceConfigs[ch] != null && channelEnabled[ch] && !AppState.isInBackground && !AppState.isLoggingIn[ch]) {
				decodeBackgroundChannel(ch);
				// Run after every read so the empty-read counter follows this channel's stream.
				checkNoData(ch);
			}
		}
	}

	/**
	 * Draws the active channel alone. It first posts visibility messages when the channel's
	 * picture appears or disappears, then rebuilds the scaled bitmap for the current mode, and
	 * finally draws it with the record and alarm overlays. Drawing happens only when every gate in
	 * the final condition passes.
	 */
	private void drawSingle() {
		int channel = 0;
		if (canvas == null)
			return;
		channel = AppState.activeChannel;
		int onlineCount = channelManager.countOnlineDevices();
		// With no device online, channel 0 is flagged and reported, and its frame is dropped.
		if (onlineCount == 0) {
			Message msg;
			AppState.isChannelVisible[0] = true;
			if (VideoMain.handler != null) {
				msg = new Message();
				msg.obj = Integer.valueOf(119);
				msg.arg1 = channel;
				VideoMain.handler.sendMessage(msg);
			}
			frames[0] = null;
		}
		if (frames[channel] == null) {
			Message msg;
			// The message goes out only when the flag changes, not on every 30 ms pass.
			if (!AppState.isChannelVisible[channel]) {
				AppState.isChannelVisible[channel] = true;
				if (VideoMain.handler != null) {
					msg = new Message();
					msg.obj = Integer.valueOf(119);
					msg.arg1 = channel;
					VideoMain.handler.sendMessage(msg);
				}
			}
			// Frees the pictures of disabled channels, but not while a decode pass still writes
			// them.
			for (int i = 0; i < 4; i++) {
				if (!channelEnabled[i] && !busy[i] )
					frames[i] = null;
			}
			scaledFrames[channel] = null;
		} else {
			if (!AppState.isFullScreen) {
				// A zero layout means layoutVideo has not run with a real view size. The pass then
				// recomputes the layout and skips scaling, so the previous scaledFrames entry, if
				// any, is drawn.
				if (videoWidth > 0 && videoHeight > 0) {
					scaledFrames[channel] = Bitmap.createScaledBitmap(frames[channel], videoWidth, videoHeight, false);
				} else {
					refreshLayout();
				}
			} else if (viewWidth > 0 && viewHeight > 0) {
				// Fullscreen mode stretches the frame to the full view, ignoring aspect ratio.
				scaledFrames[channel] = Bitmap.createScaledBitmap(frames[channel], getWidth(), getHeight(), false);
			} else {
				refreshLayout();
			}
			// The opposite change: the flag clears once, when a picture is present again.
			if (AppState.isChannelVisible[channel]) {
				AppState.isChannelVisible[channel] = false;
				Message msg;
				if (VideoMain.handler != null) {
					msg = new Message();
					msg.obj = Integer.valueOf(119);
					msg.arg1 = channel;
					VideoMain.handler.sendMessage(msg);
				}
			}
		}
		// Every condition must hold to draw; otherwise the pass only leaves the white background
		// that RenderThread painted.
		if (onlineCount > 0 && !AppState.isLoggingIn[channel] && 
			channelEnabled[channel] && AppState.deviceConfigs[channel] != null && 
			!AppState.isInBackground && scaledFrames[channel] != null && canvas != null) {
			if (!AppState.isFullScreen) {
				if (AppState.isZoomed) {
					// The zoomed path takes its position and size from zoomScale and the pan
					// offsets.
					updateSingleRect();
					canvas.drawBitmap(scaledFrames[channel], srcRect, dstRect, null);
				} else {
					canvas.drawBitmap(scaledFrames[channel], videoOffsetX, videoOffsetY, null);
					if (AppState.isRecording[channel]) {
						canvas.drawBitmap(recordIcon, viewWidth - recordIcon.getWidth(), videoOffsetY, null);
					}
					// The alarm icon sits left of the record icon's slot, so the two never
					// overlap, even when the record icon is not drawn.
					if (AppState.deviceInfos[channel].alarmEnabled) {
						canvas.drawBitmap(alarmIcon, viewWidth - recordIcon.getWidth() - alarmIcon.getWidth(), videoOffsetY, null);
					}
				}
			} else if (AppState.isZoomed) {
				updateFullRect();
				canvas.drawBitmap(scaledFrames[channel], srcRect, dstRect, null);
			} else {
				canvas.drawBitmap(scaledFrames[channel], 0.0F, 0.0F, null);
				if (AppState.isRecording[channel]) {
					canvas.drawBitmap(recordIcon, AppState.windowWidth - recordIcon.getWidth(), 0.0F, null);
				}
				if (AppState.deviceInfos[channel].alarmEnabled) {
					canvas.drawBitmap(alarmIcon, AppState.windowWidth - recordIcon.getWidth() - alarmIcon.getWidth(), 0.0F, null);
				}
			}
		}
	}

	/**
	 * Draws all four channels in quadrants. Per channel it scales or discards the frame and posts
	 * visibility changes. Then it draws the dividing lines, each drawable image with its overlays,
	 * and last the red border around the active channel.
	 */
	private void drawGrid() {
		Message msg;
		if (canvas == null)
			return;
		for (int i = 0; i < 4; i++) {
			if (frames[i] != null && AppState.deviceConfigs[i] != null) {
				if (!AppState.isFullScreen) {
					// Zero sizes mean layoutChannel has not produced a usable layout yet; the pass
					// recomputes it instead of scaling.
					if (halfViewWidths[i] > 0 && scaledHalfHeights[i] > 0) {
						scaledFrames[i] = Bitmap.createScaledBitmap(frames[i], halfViewWidths[i], scaledHalfHeights[i], false);
					} else {
						refreshLayout();
					}
				} else if (destWidths[i] > 0 && destHeights[i] > 0) {
					scaledFrames[i] = Bitmap.createScaledBitmap(frames[i], destWidths[i], destHeights[i], false);
				} else {
					refreshLayout();
				}
			} else {
				// A picture left over from a channel whose config is gone is dropped.
				if (frames[i] != null && AppState.deviceConfigs[i] == null) {
					frames[i] = null;
				}
				if (!channelEnabled[i] && !busy[i]) {
					frames[i] = null;
				}
				scaledFrames[i] = null;
			}
			if (frames[i] == null) {
				if (!AppState.isChannelVisible[i]) {
					AppState.isChannelVisible[i] = true;
					if (VideoMain.handler != null) {
						msg = new Message();
						msg.obj = Integer.valueOf(119);
						msg.arg1 = i;
						VideoMain.handler.sendMessage(msg);
					}
				}
			} else if (AppState.isChannelVisible[i]) {
				AppState.isChannelVisible[i] = false;
				if (VideoMain.handler != null) {
					msg = new Message();
					msg.obj = Integer.valueOf(119);
					msg.arg1 = i;
					VideoMain.handler.sendMessage(msg);
				}
			}
		}
		int onlineCount = channelManager.countOnlineDevices();
		// With one device online, only the active channel's image is kept for drawing.
		if (onlineCount == 1) {
			for (int i = 0; i < 4; i++) {
				if (i != AppState.activeChannel)
					scaledFrames[i] = null;
			}
		}
		if (canvas != null) {
			// The lines go down before the images, so images cover them where they overlap, and
			// the border goes last, on top.
			drawCrossLines(canvas);
			if (onlineCount > 0) {
				for (int i = 0; i < 4; i++) {
					if (AppState.deviceConfigs[i] != null && !AppState.isLoggingIn[i] && 
						channelEnabled[i] && !AppState.isInBackground && scaledFrames[i] != null) {
						if (!AppState.isFullScreen) {
							canvas.drawBitmap(scaledFrames[i], offsetXs[i], offsetYs[i], null);
						} else {
							canvas.drawBitmap(scaledFrames[i], destXs[i], destYs[i], null);
						}
						if (AppState.isRecording[i]) {
							if (!AppState.isFullScreen) {
								// viewWidth/2 plus the quadrant's x offset is the quadrant's right
								// edge, so the icon ends flush with it.
								canvas.drawBitmap(recordIcon, viewWidth / 2 - recordIcon.getWidth() + offsetXs[i], offsetYs[i], null);
							} else {
								// In fullscreen the image can be narrower than its quadrant, so
								// the icon is placed against the image's own right edge.
								canvas.drawBitmap(recordIcon, destXs[i] + scaledFrames[i].getWidth() - recordIcon.getWidth(), destYs[i], null);
							}
						}
						if (AppState.deviceInfos[i].alarmEnabled) {
							if (!AppState.isFullScreen) {
								canvas.drawBitmap(alarmIcon, viewWidth / 2 - recordIcon.getWidth() - alarmIcon.getWidth() + offsetXs[i], offsetYs[i], null);
							} else {
								canvas.drawBitmap(alarmIcon, destXs[i] + scaledFrames[i].getWidth() - recordIcon.getWidth() - alarmIcon.getWidth(), destYs[i], null);
							}
						}
					}
				}
			}
			drawChannelBorder(canvas, AppState.activeChannel);
		}
	}

	/**
	 * With frameCount above zero it decodes the next packet. At exactly zero it only reads, and
	 * lets initDecoder start the channel once data arrives. For streamType 1 or higher the
	 * H264Decoder is used under the channel lock; otherwise each packet is treated as a whole
	 * image for BitmapFactory.
	 */
	private void decodeChannel(int ch) {
		if (frameCount[ch] > 0) {
			busy[ch] = true;
			if (AppState.deviceConfigs[ch] != null && AppState.deviceConfigs[ch].streamType >= 1) {
				AppState.lockArray[ch].lock();
				FSApi.getVideoStreamData(streamData[ch], ch);
				// Wait for a key frame before resuming decoding.
				if (AppState.isWaitingKeyFrame) {
					if (streamData[ch].isKeyFrame != 1) {
						AppState.lockArray[ch].unlock();
						return;
					}
					AppState.isWaitingKeyFrame = false;
				}
				// When the decoder reports a frame ready, the packet is fed and a picture decoded;
				// otherwise the packet is only fed to the decoder.
				if (decoder.isFrameReady(ch)) {
					if (streamData[ch].dataLen > 0 && decoder.IsCreate(ch)) {
						int w = decoder.getWidth(ch);
						int h = decoder.getHeight(ch);
						// If the stream's size no longer matches the bitmap, the decoder is
						// destroyed and the count zeroed. The next pass then goes through
						// initDecoder, which allocates a bitmap and buffer of the new size.
						if (frames[ch] != null && (w != frames[ch].getWidth() || h != frames[ch].getHeight())) {
							decoder.Destory(ch);
							frameCount[ch] = 0;
							busy[ch] = false;
							AppState.lockArray[ch].unlock();
							return;
						}
						decoder.consumeNalUnitsFromDirectBuffer(streamData[ch].data, streamData[ch].dataLen, 0L, ch);
						if (frames[ch] != null && decoder.IsCreate(ch) && pixelBuffers[ch] != null) {
							decoder.decodeFrameToDirectBuffer(pixelBuffers[ch], ch);
							try {
								frames[ch].copyPixelsFromBuffer(pixelBuffers[ch]);
								// The first copied picture, at count 1, also becomes a 100x75
								// thumbnail, and SnapshotLoader is started; channels with an empty
								// uid are skipped.
								if (frameCount[ch] == 1 && AppState.deviceConfigs[ch] != null && !AppState.deviceConfigs[ch].uid.equals("")) {
									AppState.snapshotBitmaps[ch] = Bitmap.createScaledBitmap(frames[ch], 100, 75, false);
									new SnapshotLoader().start();
								}
								frameCount[ch] = frameCount[ch] + 1;
							} catch (Exception e) {
								frames[ch] = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
							}
							// The copy moves the buffer position forward, so it goes back to zero
							// before the next decode writes into it.
							pixelBuffers[ch].rewind();
						}
					} else if (streamData[ch].dataLen > 0 && !decoder.IsCreate(ch)) {
						frameCount[ch] = 0;
					}
				} else if (streamData[ch].dataLen > 0 && decoder.IsCreate(ch)) {
					int w = decoder.getWidth(ch);
					int h = decoder.getHeight(ch);
					if (frames[ch] != null && (w != frames[ch].getWidth() || h != frames[ch].getHeight())) {
						decoder.Destory(ch);
						frameCount[ch] = 0;
						busy[ch] = false;
						AppState.lockArray[ch].unlock();
						return;
					}
					decoder.consumeNalUnitsFromDirectBuffer(streamData[ch].data, streamData[ch].dataLen, 0L, ch);
				}
				// Runs inside the lock, so a teardown requested by disableChannel never overlaps a
				// decoder call for this channel.
				releaseChannel(ch);
				AppState.lockArray[ch].unlock();
			} else {
				FSApi.getVideoStreamData(streamData[ch], ch);
				if (streamData[ch].dataLen > 0 && streamData[ch].videoWidth > 0 && streamData[ch].videoHeight > 0) {
					frames[ch] = BitmapFactory.decodeByteArray(streamData[ch].data, 0, streamData[ch].dataLen);
				}
			}
			busy[ch] = false;
		} else if (frameCount[ch] == 0) {
			FSApi.getVideoStreamData(streamData[ch], ch);
			if (streamData[ch].dataLen > 0) {
				initDecoder(ch);
			}
		}
	}

	/**
	 * Same steps as decodeChannel, for a channel that is not active. It reads first, starts the
	 * decoder while the count is zero, and afterwards decodes key frames only, which keeps the
	 * load of the extra channels low.
	 */
	private void decodeBackgroundChannel(int ch) {
		busy[ch] = true;
		if (AppState.deviceConfigs[ch] != null && AppState.deviceConfigs[ch].streamType >= 1) {
			FSApi.getVideoStreamData(streamData[ch], ch);
			if (frameCount[ch] == 0) {
				initDecoder(ch);
			} else {
				AppState.lockArray[ch].lock();
				int w = decoder.getWidth(ch);
				int h = decoder.getHeight(ch);
				// Same size check as decodeChannel: on a mismatch the decoder is destroyed and the
				// channel restarts through initDecoder.
				if (frames[ch] != null && (w != frames[ch].getWidth() || h != frames[ch].getHeight())) {
					decoder.Destory(ch);
					frameCount[ch] = 0;
					busy[ch] = false;
					AppState.lockArray[ch].unlock();
					return;
				}
				// Background channels only decode key frames.
				if (streamData[ch].isKeyFrame == 1 && streamData[ch].dataLen > 0) {
					if (decoder.IsCreate(ch)) {
						decoder.consumeNalUnitsFromDirectBuffer(streamData[ch].data, streamData[ch].dataLen, 0L, ch);
						if (frames[ch] != null && decoder.IsCreate(ch) && pixelBuffers[ch] != null) {
							decoder.decodeFrameToDirectBuffer(pixelBuffers[ch], ch);
							try {
								frames[ch].copyPixelsFromBuffer(pixelBuffers[ch]);
								if (frameCount[ch] == 1 && AppState.deviceConfigs[ch] != null && !AppState.deviceConfigs[ch].uid.equals("")) {
									AppState.snapshotBitmaps[ch] = Bitmap.createScaledBitmap(frames[ch], 100, 75, false);
									new SnapshotLoader().start();
								}
								frameCount[ch] = frameCount[ch] + 1;
							} catch (Exception e) {
								frames[ch] = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
							}
							pixelBuffers[ch].rewind();
						}
					} else {
						// The decoder has vanished, so a zero count restarts the channel on its
						// next read.
						frameCount[ch] = 0;
					}
				}
				releaseChannel(ch);
				AppState.lockArray[ch].unlock();
			}
		} else {
			FSApi.getVideoStreamData(streamData[ch], ch);
			if (streamData[ch].dataLen > 0 && streamData[ch].videoWidth > 0 && streamData[ch].videoHeight > 0) {
				frames[ch] = BitmapFactory.decodeByteArray(streamData[ch].data, 0, streamData[ch].dataLen);
			}
		}
		busy[ch] = false;
	}

	/**
	 * Starts a channel from the packet already in streamData. For streamType 1 or higher only a
	 * key frame creates the decoder; any other packet leaves frameCount at zero, so the next read
	 * tries again. Other stream types lay out from the first image that decodes.
	 */
	private void initDecoder(int ch) {
		if (AppState.deviceConfigs[ch] == null)
			return;
		if (AppState.deviceConfigs[ch].streamType >= 1) {
			AppState.lockArray[ch].lock();
			try {
				// The decoder learns the video size from the first key frame.
				if (streamData[ch].isKeyFrame == 1) {
					// A pending disable is applied before a new decoder is created, so the old one
					// cannot survive the restart.
					releaseChannel(ch);
					Thread.sleep(10L);
					decoder.DecoderInit(1, ch);
					decoder.consumeNalUnitsFromDirectBuffer(streamData[ch].data, streamData[ch].dataLen, 0L, ch);
					int w = decoder.getWidth(ch);
					int h = decoder.getHeight(ch);
					// Accepts widths and heights from 1 to 2999. Anything else leaves the count at
					// zero, and the next key frame is tried. A 1280x720 stream gets a buffer of
					// 1280*720*2 = 1,843,200 bytes.
					if (w > 0 && w < 3000 && h > 0 && h < 3000) {
						// Both the single and the grid layout are derived from this channel's size
						// at once, which overwrites the shared single-view layout.
						layoutVideo(w, h);
						layoutChannel(w, h, ch);
						videoSizes[ch].x = w;
						videoSizes[ch].y = h;
						frames[ch] = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
						pixelBuffers[ch] = ByteBuffer.allocateDirect(w * h * 2);
						frameCount[ch] = frameCount[ch] + 1;
					} else {
						System.out.println("decoder get width and height is error");
					}
				}
			} catch (Exception e) {
				frames[ch] = null;
				AppState.lockArray[ch].unlock();
				return;
			}
			AppState.lockArray[ch].unlock();
		} else {
			// Counts the channel as started only if BitmapFactory returns a bitmap with a positive
			// size.
			try {
				if (streamData[ch].videoWidth > 0 && streamData[ch].videoHeight > 0) {
					frames[ch] = BitmapFactory.decodeByteArray(streamData[ch].data, 0, streamData[ch].dataLen);
					if (frames[ch] != null && frames[ch].getWidth() > 0 && frames[ch].getHeight() > 0) {
						layoutVideo(frames[ch].getWidth(), frames[ch].getHeight());
						layoutChannel(frames[ch].getWidth(), frames[ch].getHeight(), ch);
						frameCount[ch] = frameCount[ch] + 1;
					}
				}
			} catch (Exception e) {
				frames[ch] = null;
			}
		}
	}

	/**
	 * Sets AppState.panEdgeX and panEdgeY from where a zoomed image lies. "right" is the left
	 * position at which the image's right edge meets the view's right edge. The value is 1 once
	 * the left edge is more than a third of the width inside the view, and 2 once it is more than
	 * a third past that flush position. For a 1080 view at zoom 2, right is -1080, so x gives 1
	 * above 360, 2 below -1440, and 0 otherwise. The vertical axis works the same way.
	 */
	private void updateTouchZone(int left, int right, int top, int bottom) {
		if (!AppState.isFullScreen) {
			if (left > viewWidth / 3) {
				AppState.panEdgeX = 1;
			} else if (left < right - viewWidth / 3) {
				AppState.panEdgeX = 2;
			} else {
				AppState.panEdgeX = 0;
			}
			if (top > viewHeight / 3) {
				AppState.panEdgeY = 1;
			} else if (top < bottom - viewHeight / 3) {
				AppState.panEdgeY = 2;
			} else {
				AppState.panEdgeY = 0;
			}
		} else {
			if (left > AppState.windowWidth / 3) {
				AppState.panEdgeX = 1;
			} else if (left < right - AppState.windowWidth / 3) {
				AppState.panEdgeX = 2;
			} else {
				AppState.panEdgeX = 0;
			}
			if (top > AppState.windowHeight / 3) {
				AppState.panEdgeY = 1;
			} else if (top < bottom - AppState.windowHeight / 3) {
				AppState.panEdgeY = 2;
			} else {
				AppState.panEdgeY = 0;
			}
		}
	}

	/**
	 * Splits the area into quadrants, in view pixels normally and in window pixels in fullscreen.
	 */
	private void drawCrossLines(Canvas canvas) {
		if (!AppState.isFullScreen) {
			canvas.drawLine(0.0F, viewHeight / 2, viewWidth, viewHeight / 2, blackPaint);
			canvas.drawLine(viewWidth / 2, 0.0F, viewWidth / 2, viewHeight, blackPaint);
		} else {
			canvas.drawLine(0.0F, AppState.windowHeight / 2, AppState.windowWidth, AppState.windowHeight / 2, blackPaint);
			canvas.drawLine(AppState.windowWidth / 2, 0.0F, AppState.windowWidth / 2, AppState.windowHeight, blackPaint);
		}
	}

	/**
	 * Outlines one quadrant with four red lines; a channel outside 0 to 3 draws no border.
	 */
	private void drawChannelBorder(Canvas canvas, int ch) {
		if (AppState.isFullScreen) {
			switch (ch) {
				case 0:
					canvas.drawLine(0.0F, 0.0F, 0.0F, AppState.windowHeight / 2, redPaint);
					canvas.drawLine(0.0F, 0.0F, AppState.windowWidth / 2, 0.0F, redPaint);
					canvas.drawLine(AppState.windowWidth / 2, 0.0F, AppState.windowWidth / 2, AppState.windowHeight / 2, redPaint);
					canvas.drawLine(0.0F, AppState.windowHeight / 2, AppState.windowWidth / 2, AppState.windowHeight / 2, redPaint);
					break;
				case 1:
					canvas.drawLine(AppState.windowWidth / 2, 0.0F, AppState.windowWidth / 2, AppState.windowHeight / 2, redPaint);
					canvas.drawLine(AppState.windowWidth / 2, 0.0F, AppState.windowWidth, 0.0F, redPaint);
					canvas.drawLine(AppState.windowWidth, 0.0F, AppState.windowWidth, AppState.windowHeight / 2, redPaint);
					canvas.drawLine(AppState.windowWidth / 2, AppState.windowHeight / 2, AppState.windowWidth, AppState.windowHeight / 2, redPaint);
					break;
				case 2:
					canvas.drawLine(0.0F, AppState.windowHeight / 2, 0.0F, AppState.windowHeight, redPaint);
					canvas.drawLine(0.0F, AppState.windowHeight / 2, AppState.windowWidth / 2, AppState.windowHeight / 2, redPaint);
					canvas.drawLine(AppState.windowWidth / 2, AppState.windowHeight / 2, AppState.windowWidth / 2, AppState.windowHeight, redPaint);
					canvas.drawLine(0.0F, AppState.windowHeight, AppState.windowWidth / 2, AppState.windowHeight, redPaint);
					break;
				case 3:
					canvas.drawLine(AppState.windowWidth / 2, AppState.windowHeight / 2, AppState.windowWidth / 2, AppState.windowHeight, redPaint);
					canvas.drawLine(AppState.windowWidth / 2, AppState.windowHeight / 2, AppState.windowWidth, AppState.windowHeight / 2, redPaint);
					canvas.drawLine(AppState.windowWidth, AppState.windowHeight / 2, AppState.windowWidth, AppState.windowHeight, redPaint);
					canvas.drawLine(AppState.windowWidth / 2, AppState.windowHeight, AppState.windowWidth, AppState.windowHeight, redPaint);
					break;
			}
		} else {
			switch (ch) {
				case 0:
					canvas.drawLine(0.0F, 0.0F, 0.0F, viewHeight / 2, redPaint);
					canvas.drawLine(0.0F, 0.0F, viewWidth / 2, 0.0F, redPaint);
					canvas.drawLine(viewWidth / 2, 0.0F, viewWidth / 2, viewHeight / 2, redPaint);
					canvas.drawLine(0.0F, viewHeight / 2, viewWidth / 2, viewHeight / 2, redPaint);
					break;
				case 1:
					canvas.drawLine(viewWidth / 2, 0.0F, viewWidth / 2, viewHeight / 2, redPaint);
					canvas.drawLine(viewWidth / 2, 0.0F, viewWidth, 0.0F, redPaint);
					canvas.drawLine(viewWidth, 0.0F, viewWidth, viewHeight / 2, redPaint);
					canvas.drawLine(viewWidth / 2, viewHeight / 2, viewWidth, viewHeight / 2, redPaint);
					break;
				case 2:
					canvas.drawLine(0.0F, viewHeight / 2, 0.0F, viewHeight, redPaint);
					canvas.drawLine(0.0F, viewHeight / 2, viewWidth / 2, viewHeight / 2, redPaint);
					canvas.drawLine(viewWidth / 2, viewHeight / 2, viewWidth / 2, viewHeight, redPaint);
					canvas.drawLine(0.0F, viewHeight, viewWidth / 2, viewHeight, redPaint);
					break;
				case 3:
					canvas.drawLine(viewWidth / 2, viewHeight / 2, viewWidth / 2, viewHeight, redPaint);
					canvas.drawLine(viewWidth / 2, viewHeight / 2, viewWidth, viewHeight / 2, redPaint);
					canvas.drawLine(viewWidth, viewHeight / 2, viewWidth, viewHeight, redPaint);
					canvas.drawLine(viewWidth / 2, viewHeight, viewWidth, viewHeight, redPaint);
					break;
			}
		}
	}

	/**
	 * The source is the whole scaled frame, which is videoWidth x videoHeight. The destination is
	 * that size times zoomScale, centred in the view and moved by the pan offsets. For a 1080x1920
	 * view, a 1080x810 video and zoom 2, it is 2160x1620 at (-540 + panOffsetX, 150 + panOffsetY).
	 */
	private void updateSingleRect() {
		srcRect.left = 0;
		srcRect.top = 0;
		srcRect.right = videoWidth;
		srcRect.bottom = videoHeight;
		int scaledWidth = (int)(videoWidth * AppState.zoomScale);
		int scaledHeight = (int)(videoHeight * AppState.zoomScale);
		int left = (int)(viewWidth / 2 - scaledWidth / 2 + AppState.panOffsetX);
		int top = (int)(viewHeight / 2 - scaledHeight / 2 + AppState.panOffsetY);
		updateTouchZone(left, viewWidth - scaledWidth, top, viewHeight - scaledHeight);
		dstRect.left = left;
		dstRect.top = top;
		dstRect.right = scaledWidth + dstRect.left;
		dstRect.bottom = scaledHeight + dstRect.top;
	}

	/**
	 * The same as updateSingleRect, but measured against the window size, which in fullscreen is
	 * the size drawSingle scales frames to whenever the view fills the window.
	 */
	private void updateFullRect() {
		srcRect.left = 0;
		srcRect.top = 0;
		srcRect.right = AppState.windowWidth;
		srcRect.bottom = AppState.windowHeight;
		int scaledWidth = (int)(AppState.windowWidth * AppState.zoomScale);
		int scaledHeight = (int)(AppState.windowHeight * AppState.zoomScale);
		int left = (int)(AppState.windowWidth / 2 - scaledWidth / 2 + AppState.panOffsetX);
		int top = (int)(AppState.windowHeight / 2 - scaledHeight / 2 + AppState.panOffsetY);
		updateTouchZone(left, AppState.windowWidth - scaledWidth, top, AppState.windowHeight - scaledHeight);
		dstRect.left = left;
		dstRect.top = top;
		dstRect.right = scaledWidth + dstRect.left;
		dstRect.bottom = scaledHeight + dstRect.top;
	}

	/**
	 * Size changes are not picked up here; viewWidth and viewHeight are re-read only in
	 * surfaceCreated and updateScreenSize.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * The view has its real size by now, so the single-view sizes are read here. A new render
	 * thread starts every time the surface is created.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		viewWidth = getWidth();
		viewHeight = getHeight();
		surfaceReady = true;
		renderThread = new RenderThread();
		renderThread.start();
	}

	/**
	 * Taking frameLock makes clearing surfaceReady wait for any draw in progress; RenderThread
	 * then leaves its loop at the next check.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Message msg;
		AppState.frameLock.lock();
		surfaceReady = false;
		if (VideoMain.handler != null) {
			msg = new Message();
			msg.obj = Integer.valueOf(107);
			VideoMain.handler.sendMessage(msg);
		}
		AppState.frameLock.unlock();
	}

	/**
	 * Index must be 0 to 3, or the array access throws.
	 */
	public void enableChannel(int index) {
		channelEnabled[index] = true;
	}

	/**
	 * Each pass re-reads the view size and recomputes every layout from the current frames.
	 */
	public void refreshAll() {
		for (int i = 0; i < 3; i++) {
			refreshLayout();
		}
	}

	/**
	 * Stops the channel at once and zeroes its counters. Destroying the decoder waits until a
	 * decode pass for this channel next reaches releaseChannel.
	 */
	public void disableChannel(int index) {
		channelEnabled[index] = false;
		frameCount[index] = 0;
		noDataCount[index] = 0;
		resetPending[index] = true;
	}

	/**
	 * Drops every bitmap and pixel buffer; counts and decoder state are left as they are.
	 */
	public void clearFrames() {
		for (int i = 0; i < 4; i++) {
			frames[i] = null;
			scaledFrames[i] = null;
			pixelBuffers[i] = null;
		}
	}

	/**
	 * Performs the teardown that disableChannel requests, on the decode thread and inside the
	 * channel lock, then clears the request so it happens once.
	 */
	private void releaseChannel(int ch) {
		if (resetPending[ch]) {
			resetPending[ch] = false;
			if (decoder != null) {
				decoder.Destory(ch);
			}
			frames[ch] = null;
			scaledFrames[ch] = null;
			// A decode pass running while disableChannel zeroed the count may have counted on;
			// without a decoder the next pass must start over in initDecoder.
			frameCount[ch] = 0;
		}
	}

	/**
	 * After a report the counter starts over, so a channel that stays silent is reported again
	 * every 1500 reads. At a 20 ms sleep per loop that is at least 30 seconds. Any non-empty read,
	 * a missing config or a login in progress resets the count.
	 */
	private void checkNoData(int ch) {
		Message msg;
		// Report the channel after 1500 consecutive empty reads.
		if (AppState.deviceConfigs[ch] != null && !AppState.isLoggingIn[ch] && 
			streamData[ch].dataLen == 0) {
			noDataCount[ch]++;
			if (noDataCount[ch] == 1500) {
				if (VideoMain.handler != null) {
					msg = new Message();
					msg.obj = Integer.valueOf(115);
					msg.arg1 = ch;
					VideoMain.handler.sendMessage(msg);
				}
				noDataCount[ch] = 0;
			}
		} else {
			noDataCount[ch] = 0;
		}
	}

	/**
	 * Draws the single view while isGridView is false and the grid otherwise; it runs until the
	 * surface is destroyed.
	 */
	class RenderThread extends Thread {
		/**
		 * Each pass derives isZoomed from an exact comparison of zoomScale with 1.0. It paints
		 * white, then draws the single view or the grid under frameLock, then posts the canvas. In
		 * the background it only sleeps.
		 */
		@Override
		public void run() {
			while (surfaceReady) {
				if (AppState.zoomScale == 1.0F) {
					AppState.isZoomed = false;
				} else {
					AppState.isZoomed = true;
				}
				try {
					if (!AppState.isInBackground) {
						canvas = holder.lockCanvas();
						canvas.drawColor(Color.WHITE);
						AppState.frameLock.lock();
						// Released and posted even when drawing throws, so surfaceDestroyed and the
						// next frame do not wait on them.
						try {
							if (!AppState.isGridView) {
								drawSingle();
							} else {
								drawGrid();
							}
						} finally {
							AppState.frameLock.unlock();
							if (canvas != null) {
								holder.unlockCanvasAndPost(canvas);
								canvas = null;
							}
						}
					}
					// The 30 ms sleep also runs while in the background, so the loop idles instead
					// of spinning.
					Thread.sleep(30L);
				} catch (Exception e) {
					e.printStackTrace();
					canvas = null;
				}
			}
		}
	}

	/**
	 * Every 20 ms while AppState.isStarted, decodes the active channel and updates its empty-read
	 * count. It only does so when a device is online and the channel is enabled, configured and
	 * not logging in, and the app is in the foreground.
	 */
	class DecodeThread extends Thread {
		@Override
		public void run() {
			while (AppState.isStarted) {
				if (channelManager.countOnlineDevices() > 0 && channelEnabled[AppState.activeChannel] && !AppState.isInBackground && !AppState.isLoggingIn[AppState.activeChannel] && AppState.deviceConfigs[AppState.activeChannel] != null) {
					decodeCurrent();
					checkNoData(AppState.activeChannel);
				}
				try {
					Thread.sleep(20L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Every 20 ms while AppState.isStarted, decodes the non-active channels, but only in grid view
	 * and only with more than one device online.
	 */
	class SecondaryDecodeThread extends Thread {
		@Override
		public void run() {
			while (AppState.isStarted) {
				if (channelManager.countOnlineDevices() > 1 && AppState.isGridView) {
					decodeOthers();
				}
				try {
					Thread.sleep(20L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
