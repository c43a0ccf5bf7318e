/*
 * Decodes a compressed audio file with MediaCodec for a native reader identified by nativeHandler;
 * static helpers log the available decoders and read track lengths. createDecoderForFile opens
 * track 0, picks and primes a decoder, sends its output buffers and stream info to native code,
 * and registers read_request, seek_request and releaseDecoder as native callbacks. Native code
 * then pulls data through read_request and receives buffer indexes and offsets instead of copies;
 * a partly consumed buffer stays in currentBufferIndex. seek_request flushes and sets a skip, and
 * releaseDecoder tears down on the creating thread's looper when one existed.
 */
package com.evlevan.crossdj.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.crossdj.CrossDJActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AudioCodec
{
	/**
	 * When true, fillDecoderWithEncodedData packs up to 6 compressed samples into each input
	 * buffer instead of 1.
	 */
	public static boolean highSpeedDecoding = false;
	/**
	 * When true, createDecoderForFile first tries the software decoder that preferedCodec lists
	 * for the track's MIME type.
	 */
	public static boolean shouldUseGoogleDecoder = false;
	// preferred Google software decoders by mime type
	static Map<String, String> preferedCodec = new HashMap<String, String>(4);

	/**
	 * Maps a MIME type to a codec name; if the type is missing here or the codec fails to create,
	 * createDecoderByType is used.
	 */
	static
	{
		preferedCodec.put("audio/vorbis", "OMX.google.vorbis.decoder"); // ogg vorbis
		preferedCodec.put("audio/mpeg", "OMX.google.mp3.decoder"); // mp3
		preferedCodec.put("audio/mp4a-latm", "OMX.google.aac.decoder"); // AAC AAC+ EAAC+
		preferedCodec.put("audio/mp4a-aacextended", "OMX.google.aac.decoder"); // extended AAC
	}

	/**
	 * Logs each decoder's name once, before its first audio MIME type, followed by every audio
	 * type it supports.
	 */
	public static void listCodecs()
	{
		// list all audio decoders
		int mediaCodecCount = MediaCodecList.getCodecCount();
		for (int i = 0; i < mediaCodecCount; i++)
		{
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder())
			{
				String[] types = codecInfo.getSupportedTypes();
				boolean skipCodecName = false;
				for (String type : types)
				{
					if (type.startsWith("audio"))
					{
						if (!skipCodecName)
						{
							skipCodecName = true;
							Logger.getLogger(CrossDJActivity.class.getSimpleName()).log(Level.INFO, codecInfo.getName());
						}
						Logger.getLogger(CrossDJActivity.class.getSimpleName()).log(Level.INFO, type);
					}
				}
			}
		}
	}


	/**
	 * Estimates the decoded size of the first track as 16-bit PCM: 44100 Hz, 2 channels and
	 * 180,000,000 µs give 7,938,000 frames * 2 * 2 = 31,752,000 bytes; returns -1 on any failure.
	 */
	public static long getTrackSizeInBytes(String path)
	{
		long duration = -1;
		int rate = -1;
		int channels = -1;
		MediaExtractor extractor = new MediaExtractor();
		try
		{
			extractor.setDataSource(path);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			extractor.release();
			return -1;
		}
		try
		{
			int trackCount = 0;
			MediaFormat format = extractor.getTrackFormat(trackCount);
			if (format == null)
				return -1;
			rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			duration = format.getLong(MediaFormat.KEY_DURATION);
			return (rate * duration / 1000000) * 2 * channels;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			extractor.release();
		}

		return -1;
	}

	public static long getTrackSize(String path)
	{
		long duration = -1;
		MediaExtractor extractor = new MediaExtractor();
		try
		{
			extractor.setDataSource(path);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			extractor.release();
			return -1;
		}
		try
		{
			int trackCount = 0;
			MediaFormat format = extractor.getTrackFormat(trackCount);
			if (format == null)
				return -1;
			duration = format.getLong(MediaFormat.KEY_DURATION);
			return duration / 1000;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			extractor.release();
		}

		return -1;
	}


	/**
	 * Each instance decodes one file: this extractor is released together with the decoder and is
	 * not recreated.
	 */
	private MediaExtractor extractor = new MediaExtractor();
	private MediaCodec decoder = null;


	private int channelCount;
	private int sampleRate;
	private int bytesPerSample;
	/**
	 * Track duration in microseconds, used for the length sent to native code and for the
	 * last-two-seconds rule when filling input.
	 */
	private long duration;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	private long nativeHandler;
	/**
	 * Decoded bytes still to drop after a seek, because the extractor lands on an earlier sync
	 * sample.
	 */
	private long seekOffsetInBytes;
	/**
	 * Raises the output dequeue timeout in read_request from 10 ms to 200 ms.
	 */
	private boolean dataLossForbidden = false;
	/**
	 * Index of an output buffer only partly delivered to native code, or -1 when none is held.
	 */
	private int currentBufferIndex;
	/**
	 * Looper of the thread that created the decoder, if it had one; releaseDecoder posts its
	 * teardown there.
	 */
	private Handler decoderHandler;

	/**
	 * Returns false when the file has no track, no decoder can be created, or setup throws; on
	 * success, native code already knows the format and the buffers.
	 */
	public boolean createDecoderForFile(String path, long nativehandler, boolean dataLossForbidden)
	{
		this.dataLossForbidden = dataLossForbidden;

		if (Looper.myLooper() != null)
			decoderHandler = new Handler(Looper.myLooper());
		try
		{
			extractor.setDataSource(path);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		int numTracks = extractor.getTrackCount();
		if (numTracks < 1)
		{
			return false;
		}
		int trackNum = 0;
		MediaFormat format = extractor.getTrackFormat(trackNum);
		String mime = format.getString(MediaFormat.KEY_MIME);


		extractor.selectTrack(trackNum);

		decoder = null;

		if (shouldUseGoogleDecoder)
		{
			String preferedCodecName = preferedCodec.get(mime);
			if (preferedCodecName != null)
			{
				try
				{
					decoder = MediaCodec.createByCodecName(preferedCodecName);
				}
				catch (Throwable e)
				{
					decoder = null;
				}
			}
		}
		if (decoder == null)
		{
			try
			{
				decoder = MediaCodec.createDecoderByType(mime);
			}
			catch (Throwable e)
			{
				decoder = null;
			}
		}

		if (decoder == null)
		{
			return false;
		}
		try
		{
			this.nativeHandler = nativehandler;
			decoder.configure(format, null, null, 0);
			decoder.start();
			inputBuffers = decoder.getInputBuffers();
			outputBuffers = decoder.getOutputBuffers();
			duration = format.getLong(MediaFormat.KEY_DURATION);
			// Primes the decoder with 10 ms waits until it returns something other than try-again
			// or buffers-changed: a format change or a first decoded buffer, whose index stays in
			// currentBufferIndex for the first read_request.
			do
			{
				fillDecoderWithEncodedData();
				currentBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
				if (currentBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				{
					outputBuffers = decoder.getOutputBuffers();
				}
			}
			while (currentBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER || currentBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED);

			MediaFormat outputFormat;
			// Both branches read the decoder's current output format; the input track format is
			// used only if that is null.
			if (currentBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
				outputFormat = decoder.getOutputFormat();

			else
				outputFormat = decoder.getOutputFormat();
			if (outputFormat == null)
			{
				Log.e("Decoder Format", "output format not known");
				// fall back on the input track format
				outputFormat = format;
			}

			// Native code gets the output buffer array before any dataAvailable call, since later
			// calls refer to buffers only by index.
			sendBufferToNativeAudioFormat(nativeHandler, outputBuffers);

			initFormat(outputFormat);
			// Callbacks are bound by method name and JNI signature, so renaming read_request,
			// seek_request or releaseDecoder, or changing their parameters, breaks them.
			this.registerListenerToNativeHandler(this.nativeHandler, "request_decoded_data", "audio/AudioCodec", "read_request", "(I)V", this);
			this.registerListenerToNativeHandler(this.nativeHandler, "seek", "audio/AudioCodec", "seek_request", "(J)V", this);
			this.registerListenerToNativeHandler(this.nativeHandler, "release", "audio/AudioCodec", "releaseDecoder", "(I)V", this);

			fillDecoderWithEncodedData();

			return true;
		}
		catch (Throwable t)
		{
			decoder.release();
			decoder = null;
			return false;
		}

	}

	/**
	 * Always reports 2 bytes per sample; the length sent is in frames, e.g. 44100 Hz over
	 * 180,000,000 µs gives 7,938,000.
	 */
	private void initFormat(MediaFormat newformat)
	{
		sampleRate = newformat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		channelCount = newformat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		bytesPerSample = 2;
		sendMediaInfoToNativeAudioFormat(nativeHandler, channelCount, sampleRate, bytesPerSample, ((double) sampleRate) * ((double) duration) / 1000000.);
	}


	/**
	 * The argument is not used; a second call does nothing because decoder is already null.
	 */
	public void releaseDecoder(int arg)
	{
		if (decoderHandler != null)
		{
			decoderHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (decoder == null)
						return;
					decoder.stop();
					decoder.release();
					decoder = null;
					extractor.release();
				}
			});
		}
		else
		{
			if (decoder == null)
				return;
			decoder.stop();
			decoder.release();
			decoder = null;
			extractor.release();
		}
	}

	/**
	 * Fills every free input buffer without waiting (timeout 0) and returns as soon as none is
	 * free or after queueing the end-of-stream buffer; errors are printed and swallowed.
	 */
	private void fillDecoderWithEncodedData()
	{
		boolean sawInputEOS = false;
		int maxi = highSpeedDecoding ? 6 : 1;
		try
	    {
		    // dequeue free input buffers and fill them with encoded samples read by the extractor,
		    // until no input buffer is available or the end of the stream is reached
		    do
		    {
		        int inputBufIndex = decoder.dequeueInputBuffer(0);

			    if (inputBufIndex >= 0)
			    {
			    	long presentationTimeUs = extractor.getSampleTime();
			    	
			        ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                    int offset = 0;
                    int flags = 0;
                    int i = 0;
                    // only one sample per buffer during the last two seconds
                    if (presentationTimeUs > duration - 2000000)
                    {
                        maxi = 1;
                    }
			    	final int bufferCapacity = inputBuffer.capacity();
			    	while(i<maxi)
		        	{
						// Appends the next compressed sample at offset; advance is checked right
						// after, so the last sample before the end is still counted in the buffer
						// flagged as end of stream.
						int sampleSize = extractor.readSampleData(inputBuffer, offset);
						int sampleFlags = extractor.getSampleFlags();
						if (!extractor.advance())
						{
							if (sampleSize > 0)
								offset += sampleSize;
							sawInputEOS = true;
							flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
							break;	
						}				
						// Any sync sample in the batch marks the whole input buffer as a key
						// frame.
						if ((sampleFlags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
						{
						    flags|=MediaCodec.BUFFER_FLAG_KEY_FRAME;
						}
						
						offset += sampleSize;
			        	i++;
			        	// Stops packing when the buffer has no room left for twice the size of the
			        	// sample just read.
			        	if( offset+2*sampleSize > bufferCapacity )
			        		break;
		        	}

		        	decoder.queueInputBuffer(inputBufIndex, 0, offset, presentationTimeUs, flags);

					if (sawInputEOS)
						break;
			    }
			    else
			    {
			    	return;
			    }
		    } while(true);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * Invoked from native code with a position in frames; flush discards queued buffers, so the
	 * extractor is repositioned and input is refilled right away.
	 */
	public void seek_request(long sampleOffset)
	{
		if (decoder != null)
		{
			// flush invalidates every dequeued buffer, so a held output index and the last
			// buffer's end flag are dropped.
			decoder.flush();
			if (currentBufferIndex >= 0)
				currentBufferIndex = -1;
			bufferInfo.flags = 0;
			long timeToSeekInUS = sampleOffset * 1000000 / sampleRate;
			// Example at 44100 Hz: frame 441000 is 10,000,000 µs; if the previous sync sample is
			// at 9,950,000 µs (frame 438795), then 2205 frames, or 8820 bytes in stereo 16-bit,
			// are skipped from the next output.
			extractor.seekTo(timeToSeekInUS, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			long realSampleOffset = extractor.getSampleTime() * sampleRate / 1000000;
			seekOffsetInBytes = (sampleOffset - realSampleOffset) * channelCount * bytesPerSample;
			fillDecoderWithEncodedData();
		}
	}

	/**
	 * Counts in frames (bytes divided by channelCount*bytesPerSample); returns the frames still
	 * wanted, which is negative when the buffer held more than requested.
	 */
	private int sendDataToNativeAudioReader(int bufferToRelease, int bytesRequired)
	{
		int bytesToSendToNativeAudioreader = bufferInfo.size / (channelCount * bytesPerSample);

		// The seek skip is applied to this buffer up to its size; any remainder is kept for
		// the next one.
		if (seekOffsetInBytes > 0)
		{
			int skipInBytes = (int) Math.min(seekOffsetInBytes, bufferInfo.size);
			bufferInfo.offset += skipInBytes;
			bufferInfo.size -= skipInBytes;
			seekOffsetInBytes -= skipInBytes;
			bytesToSendToNativeAudioreader = bufferInfo.size / (channelCount * bytesPerSample);
		}

		if (bytesToSendToNativeAudioreader > 0)
		{
			// Native code receives every remaining frame of the buffer, even when that is more
			// than requested.
			dataAvailable(nativeHandler, bufferToRelease, bufferInfo.offset, bytesToSendToNativeAudioreader);
			bytesRequired -= bytesToSendToNativeAudioreader;
		}
		if (bytesRequired >= 0)
		{
			currentBufferIndex = -1;
			try
        	{
		        decoder.releaseOutputBuffer(bufferToRelease, false);
    	    }
            catch (IllegalStateException ex)
            {
	            Logger logger = Logger.getLogger(CrossDJActivity.class.getSimpleName());
	            logger.log(Level.INFO, "releaseOutputBuffer just did an IllegalStateException : "+ex.getMessage() );
            }

		}
		else
		{
			// store buffer index for next time and change its offset to avoid 
			// copying the same data several times.
		    currentBufferIndex = bufferToRelease;
			// Keeps the buffer and moves its offset to the first unrequested frame: with 4-byte
			// frames, 1024 available and 600 wanted, bytesRequired is -424, so offset grows by
			// 600*4 = 2400 and size becomes 424*4 = 1696.
			bufferInfo.offset += (bytesToSendToNativeAudioreader + bytesRequired) * (channelCount * bytesPerSample);
			bufferInfo.size = -bytesRequired * (channelCount * bytesPerSample);
		}
		return bytesRequired;
	}
	
	
	/**
	 * Called by native code with a frame count; serves any held buffer first, then dequeues until
	 * the count is met, end of stream appears, or an unexpected result occurs.
	 */
	public void read_request(int bytesRequired)
	{
		boolean sawOutputEOS = false;
		if (decoder == null)
			return;
		// Timeout in microseconds: 10 ms by default, 200 ms when data loss is forbidden.
		int mediacodecTimeout = 10000;
		int lastIndexfilled = 0;
		if (dataLossForbidden)
		{
			mediacodecTimeout = 2 * 100000;
		}
		
	    if (currentBufferIndex >= 0)
		{	    
	    	bytesRequired = sendDataToNativeAudioReader(currentBufferIndex, bytesRequired);
	    }

		fillDecoderWithEncodedData();

		while (bytesRequired > 0 && !sawOutputEOS)
		{
			int res;
			try
			{
				res = decoder.dequeueOutputBuffer(bufferInfo, mediacodecTimeout);
			}
			catch (Throwable t)
			{
				return;
			}
			// Every fourth dequeue refills input, which keeps input flowing while a large request
			// is being served.
			lastIndexfilled++;
			if (lastIndexfilled == 4)
			{
				lastIndexfilled = 0;
				fillDecoderWithEncodedData();
			}
			// A buffer carrying the end-of-stream flag is still delivered below; the loop ends
			// afterwards.
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
			{
				Logger.getLogger(CrossDJActivity.class.getSimpleName()).log(Level.INFO, "End of stream.");
				sawOutputEOS = true;
			}

			if (res >= 0)
			{
				bytesRequired = sendDataToNativeAudioReader(res, bytesRequired);
		    }
			else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
		    {
		    	outputBuffers = decoder.getOutputBuffers();
		    	sendBufferToNativeAudioFormat(nativeHandler, outputBuffers);
			}
		    else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				Log.i("Decoder Format", "output format has changed");
				MediaFormat format = decoder.getOutputFormat();
				initFormat(format);
			}
		    else if (res == MediaCodec.INFO_TRY_AGAIN_LATER)
			{
				Log.i("Decoder Time out", "time out");
			}
			else
				break;
		}
		// Tells native code the request could not be filled; this is expected at end of stream and
		// is logged as a loss otherwise.
		if (bytesRequired > 0)
		{
			noMoreDataAvailable(nativeHandler);
			if (!sawOutputEOS)
			{
				Log.i("Data Loss", "loss " + bytesRequired);
				if (dataLossForbidden)
				{
					Log.e("VERY BAD !!!!", "VERY BAD !!!! Data Loss in dataLossForbidden case ");
				}
			}
		}

		fillDecoderWithEncodedData();
	}

	/**
	 * Runs a full decode through a local subclass whose native methods do nothing, requests the
	 * whole length in one read_request, and logs wall-clock and thread time.
	 */
	public static void testDecoder(String path)
	{
		class TestAudioCodec extends AudioCodec
		{
			public int mLenghthInSample = 0;

			@Override
			protected void registerListenerToNativeHandler(long targetHandler, String paramToListen, String listenerClass, String callbackName, String callbackSignature, Object listenerInstance)
			{
			}

			@Override
			protected void sendBufferToNativeAudioFormat(long nativehandler, ByteBuffer[] codecBuffers)
			{
			}

			@Override
			protected void sendMediaInfoToNativeAudioFormat(long nativehandler, int channelCount, int sampleRate, int byte_per_sample, double lenghInSample)
			{
				mLenghthInSample = (int) lenghInSample;
			}

			@Override
			protected void dataAvailable(long nativehandler, int bufferid, int offset, int size)
			{
			}

			@Override
			protected void noMoreDataAvailable(long nativehandler)
			{
			}

		}

		TestAudioCodec audiodecoder = new TestAudioCodec();
		audiodecoder.createDecoderForFile(path, 0, false);
		long t0 = System.currentTimeMillis();
		long tht0 = SystemClock.currentThreadTimeMillis();
		audiodecoder.read_request(audiodecoder.mLenghthInSample);
		long t1 = System.currentTimeMillis() - t0;
		long tht1 = SystemClock.currentThreadTimeMillis() - tht0;
		Log.i("Java decoder", String.valueOf(t1));
		Log.i("Java decoder thread", String.valueOf(tht1));
		audiodecoder.releaseDecoder(0);
	}

	protected native void noMoreDataAvailable(long nativehandler);

	/**
	 * Size is a frame count; native code reads from the buffer array sent by
	 * sendBufferToNativeAudioFormat, at the given index and byte offset.
	 */
	protected native void dataAvailable(long nativehandler, int bufferid, int offset, int size);

	protected native void sendMediaInfoToNativeAudioFormat(long nativehandler, int channelCount, int sampleRate, int byte_per_sample, double sample_length);

	protected native void sendBufferToNativeAudioFormat(long nativehandler, ByteBuffer[] decoderBuffers);

	protected native void registerListenerToNativeHandler(long targetHandler, String paramToListen, String listenerClass, String callbackName, String callbackSignature, Object listenerInstance);
}
