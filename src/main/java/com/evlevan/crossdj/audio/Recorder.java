/*
 * Encodes PCM audio to AAC and writes it into an MPEG-4 file using MediaCodec and MediaMuxer.
 * Starting opens the muxer, configures and starts the encoder, hands the encoder's input buffers
 * to native code, and reports each free input buffer index to it. Filled buffers come back through
 * bufferFilled, which queues them and drains encoded output into the muxer. The muxer track is
 * added and started only when the encoder reports its output format. Stopping drains the remaining
 * output, then releases the encoder and muxer.
 */
package com.evlevan.crossdj.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Recorder extends AbstractRecorder {
	
	private MediaCodec encoder = null;
	
	private ByteBuffer[] outputBuffers;
	
	private MediaFormat outputFormat;
	
	private final String Record_File_Ext = new String(".mp4");
	
	private MediaMuxer mediaMuxer = null;
	
	/**
	 * Set once the encoder's output format arrives and the track is added; encoded samples are
	 * written only while this is true.
	 */
	private boolean muxerStarted = false;
	
	private int audioTrackIdx = 0;
	
	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	
	public Recorder(Context applicationContext, String recordDirectory,
	                int sampleRate, int channelNum) {
		super(applicationContext, recordDirectory, sampleRate, channelNum);
		
		encoder = null;
		
		
		//callback from native code stub
		CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.RECORDER, "buffer_ready", "audio/Recorder", "bufferFilled", "(I)V", Recorder.this);
		// Together with the line above, maps the events "buffer_ready" and "get_free_buffer" to
		// bufferFilled and checkEmptyInputBuffer, each taking one int.
		CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.RECORDER, "get_free_buffer", "audio/Recorder", "checkEmptyInputBuffer", "(I)V", Recorder.this);
		
	}

	
	public static void listCodecs() {
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			
			if (codecInfo.isEncoder()) {
				boolean codecLogged = false;
				for (String type : codecInfo.getSupportedTypes()) {
					if (type.startsWith("audio")) {
						if (!codecLogged) {
							Logger.getLogger(CrossDJActivity.class.getSimpleName()).log(Level.INFO, codecInfo.getName());
							codecLogged = true;
						}
						Logger.getLogger(CrossDJActivity.class.getSimpleName()).log(Level.INFO, type);
					}
				}
			}
		}
	}
	
	@Override
	protected boolean concreteStartRecording() {
		if (Build.VERSION.SDK_INT >= 18) {
			
			// A non-null muxer means a recording is already open, so a second start returns false.
			if ( mediaMuxer == null ) {
				String mime = new String("audio/mp4a-latm");
				
				if (OpenOutputFile()) {
					outputFormat = MediaFormat.createAudioFormat(mime, sampleRate, channelNum);
					
					String codecName = outputFormat.getString(MediaFormat.KEY_MIME);
					
					// create the actual encoder
					try {
						encoder = MediaCodec.createEncoderByType(codecName);
						
						// The bit rate is RecordBitRate times 1024, so 128 gives 131072 bits per
						// second.
						outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, RecordBitRate * 1024);
						outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
						
						// configure it with the output format
						encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
						
					} catch (Throwable e) {
						// Configuring failed, so the encoder and muxer are both released and the
						// muxer reset to null, letting a later start begin again.
						if (encoder != null) {
							encoder.release();
						}
						encoder = null;
						mediaMuxer.release();
						mediaMuxer = null;
						return false;
					}
					
					encoder.start();
					
					//get the input buffers
					ByteBuffer[] inputBuffers = encoder.getInputBuffers();
					
					//get the output buffers
					outputBuffers = encoder.getOutputBuffers();
					
					//send buffers to native code
					sendBufferToNativeRecorder(inputBuffers);
					
					// Waits up to 50 ms for each free input buffer and passes its index to native
					// code, ending at the first wait that times out.
					checkEmptyInputBuffer(50000); //50ms
					
					return true;
					
				}
			}
			
			
		}
		return false;
	}
	
	@Override
	protected boolean concreteStopRecording() {
		// Only reports whether an encoder exists; the actual teardown happens in recordDidStop.
		if (encoder != null) {
			return true;
		}
		return false;
	}
	
	public boolean OpenOutputFile() {
		boolean ret = false;
		muxerStarted = false;
		
		try {
			mediaMuxer = new MediaMuxer(recordFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			e.printStackTrace();
			return ret;
		}
		
		if (mediaMuxer != null) {
			ret = true;
		}
		return ret;
	}
	
	@Override
	protected void recordDidStop() {
		if (muxerStarted) {
			// Drains up to five times, stopping early once the end-of-stream output buffer has
			// been seen.
			int tries = 5;
			while (tries-- > 0) {
				if (writeEncodedDataToOutputStream()) {
					break;
				}
			}
		}
		if (encoder != null) {
			encoder.flush();
			encoder.release();
			encoder = null;
		}
		// The muxer is stopped only if it was started and some bytes reached the encoder.
		if (muxerStarted && totalBytesSentToEncoder > 0) {
			mediaMuxer.stop();
			muxerStarted = false;
		}
		if (mediaMuxer != null) {
			mediaMuxer.release();
			mediaMuxer = null;
		}
	}
	
	public void bufferFilled(int bufferIndexAndSize) {
		
		
		// The int packs three fields: bit 31 is end-of-stream, bits 24 to 30 the buffer index, and
		// bits 0 to 23 the byte count. For 0x83001000 this gives end-of-stream, index 3 and 4096
		// bytes.
		int bufIdx = (bufferIndexAndSize & 0x7FFFFFFF) >> 24;
		int buffSize = bufferIndexAndSize & 0xFFFFFF;
		
		int flags = ((bufferIndexAndSize & 0x80000000) != 0 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
		
		// The timestamp marks the end of this buffer: the running byte total plus buffSize, scaled
		// to microseconds by byteToUsFactor.
		long pts = (long) (byteToUsFactor * (totalBytesSentToEncoder + buffSize));
		
		// Now feed it to the encoder
		
		encoder.queueInputBuffer(bufIdx, 0, buffSize, pts, flags);
		
		writeEncodedDataToOutputStream();
		
		amountOfdataSentToEncoder(buffSize);
		
	}
	
	private boolean writeEncodedDataToOutputStream() {
		boolean ret = false;
		int outputBufIdx;
		
		do {
			
			// A zero timeout makes this a non-blocking poll; the loop ends at the first
			// INFO_TRY_AGAIN_LATER.
			outputBufIdx = encoder.dequeueOutputBuffer(bufferInfo, 0);
			
			if (outputBufIdx >= 0) {
				// 4 is the end-of-stream flag value; returning true tells recordDidStop to stop
				// retrying.
				if (bufferInfo.flags == 4) {
					ret = true;
				}
				// Codec config buffers are skipped because the muxer gets that data from the
				// format passed to addTrack.
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					// Output that arrives before the format change is released without being
					// written.
					if (muxerStarted) {
						
						outputBuffers[outputBufIdx].position(bufferInfo.offset);
						outputBuffers[outputBufIdx].limit(bufferInfo.offset + bufferInfo.size);
						
						mediaMuxer.writeSampleData(audioTrackIdx, outputBuffers[outputBufIdx], bufferInfo);
						outputBuffers[outputBufIdx].clear();
					}
				}
				
				encoder.releaseOutputBuffer(outputBufIdx, false);
			} else if (outputBufIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				
				outputBuffers = encoder.getOutputBuffers();
			} else if (outputBufIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				
				
				// should happen before receiving buffers, and should only happen once
				outputFormat = encoder.getOutputFormat();
				
				// The track index is kept for every later writeSampleData call.
				audioTrackIdx = mediaMuxer.addTrack(outputFormat);
				
				mediaMuxer.start();
				
				muxerStarted = true;
				
			}
			
		} while (outputBufIdx != MediaCodec.INFO_TRY_AGAIN_LATER);
		
		return ret;
	}
	
	private void checkEmptyInputBuffer(int timeoutUS) {
		int buffIdx;
		
		do {
			buffIdx = encoder.dequeueInputBuffer(timeoutUS);
			if (buffIdx >= 0) {
				sendEmptyBufferIndexToNativeRecorder(buffIdx);
			}
		} while (buffIdx >= 0);
	}
	
	/**
	 * Native code interface
	 */
	private native void sendBufferToNativeRecorder(ByteBuffer[] bufferArray);
	
	private native void sendEmptyBufferIndexToNativeRecorder(int bufferIndex);
	
	@Override
	public String getRecordedFileExtension() {
		return Record_File_Ext;
	}
}
