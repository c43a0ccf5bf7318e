/*
 * Decodes the first track of a media file with MediaCodec's synchronous buffer arrays so that the
 * time a full decode takes can be measured. createDecoderForFile must run first: it opens the
 * extractor and codec, primes the input, and waits for the first output status to learn the PCM
 * sample rate and channel count. read then feeds encoded samples and drains decoded buffers,
 * counting frames, until the requested count or end of stream is reached. releaseDecoder frees
 * both objects. testDecoder runs these steps in that order with timing, while testDecoder2 is a
 * separate loop that packs several extracted samples into each input buffer.
 */
package com.evlevan.crossdj.audio;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.crossdj.CrossDJActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BasicDecoderForTest {

	/**
	 * bytesPerSample is fixed at 2 by initFormat, so 16-bit PCM is assumed when read turns buffer
	 * byte sizes into frame counts.
	 */
	private int bytesPerSample, channelCount, sampleRate;
	private ByteBuffer[] inputBuffers;
	private MediaExtractor extractor;
	private MediaCodec decoder = null;
	private BufferInfo bufferInfo;
	/**
	 * Holds either an output buffer index or a negative codec status left over from setup; read
	 * releases it first when it is a real index, because createDecoderForFile leaves that buffer
	 * dequeued.
	 */
	private int currentBufferIndex;
	/**
	 * Total length in sample frames, derived from track duration and sample rate; public so
	 * testDecoder can pass it to read.
	 */
	public long mLenghthInSample;
	private long duration;

	public BasicDecoderForTest() {
		mLenghthInSample = 0;
		extractor = new MediaExtractor();
		bufferInfo = new BufferInfo();

	}

	public boolean createDecoderForFile(String mediaPath) {
		try {
			extractor.setDataSource(mediaPath);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		int numTracks = extractor.getTrackCount();

		//first track ok?
		if (numTracks >= 1) {
			int index = 0;

			// Only track 0 is used, and its MIME type is not checked before a decoder is created
			// for it.
			MediaFormat format = extractor.getTrackFormat(index);
			String mime = format.getString(MediaFormat.KEY_MIME);
			extractor.selectTrack(index);
			try {
				decoder = MediaCodec.createDecoderByType(mime);
			} catch (Throwable ce) {
				decoder = null;
				return false;
			}
			decoder.configure(format, null, null, 0);
			decoder.start();
			inputBuffers = decoder.getInputBuffers();
			// Feeds encoded data and polls output with a 10 ms timeout until the codec returns
			// something other than try-again or buffers-changed, that is either a format change or
			// a real output buffer index.
			do {
				fillDecoderWithEncodedData();
				currentBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
			} while (currentBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER || currentBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED);
			MediaFormat outputFormat;
			// Both branches take the codec's current output format, which describes the decoded
			// PCM rather than the container track.
			if (currentBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				outputFormat = decoder.getOutputFormat();
			} else {
				outputFormat = decoder.getOutputFormat();
			}
			if (outputFormat == null) {
				Log.e("Decoder Format", "output format not known");
				outputFormat = format;
			}
			// Duration, in microseconds, comes from the input track format, since the codec output
			// format is used only for rate and channel count.
			duration = format.getLong(MediaFormat.KEY_DURATION);
			initFormat(outputFormat);
			// Refills any input slots that were freed while waiting for the first output.
			fillDecoderWithEncodedData();
			return true;
		}
		return false;
	}

	private void initFormat(MediaFormat format) {
		sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		// Example: 44100 Hz and 180,000,000 µs give 44100 * 180000000 / 1000000 = 7,938,000
		// frames; duration is a long, so the product is computed in long arithmetic.
		bytesPerSample = 2;
		mLenghthInSample = sampleRate * duration / 1000000L;
	}

	/**
	 * Stops and releases the codec, then the extractor; with decoder set to null, this object
	 * cannot decode again.
	 */
	public void releaseDecoder(int position) {
		decoder.stop();
		decoder.release();
		decoder = null;
		extractor.release();
	}

	/**
	 * Fills every free input buffer without waiting (timeout 0) and returns as soon as no slot is
	 * free. At end of data it queues one empty buffer flagged end-of-stream and stops.
	 * Presentation time is always 0.
	 */
	private void fillDecoderWithEncodedData() {
		boolean done = false;
		while (!done) {
			int inputIndex = decoder.dequeueInputBuffer(0);
			if (inputIndex < 0) return;

			ByteBuffer inputBuffer = inputBuffers[inputIndex];
			int sampleSize = extractor.readSampleData(inputBuffer, 0);
			long presTimeUs = 0;
			if (sampleSize < 0) {
				done = true;
				sampleSize = 0;
			}
			decoder.queueInputBuffer(inputIndex, 0, sampleSize, presTimeUs, done ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
			if (done)
				return;
			// The extractor advances only after a sample has been queued, so the next call reads
			// the following sample.
			extractor.advance();

		}
	}

	/**
	 * Drains decoded output until nbOfSamples frames have been counted or end of stream is seen;
	 * the PCM is released without being read. Input is refilled after each dequeue so the codec
	 * keeps receiving data.
	 */
	public void read(int nbOfSamples) {
		boolean readEnded = false;
		if (currentBufferIndex >= 0) {
			decoder.releaseOutputBuffer(currentBufferIndex, false);
		}
		fillDecoderWithEncodedData();
		readLoop:
		while (nbOfSamples > 0 && !readEnded) {
			int outIndex = decoder.dequeueOutputBuffer(bufferInfo, 1000);

			fillDecoderWithEncodedData();

			// The flags are checked before the switch, so a buffer carrying end-of-stream is still
			// counted and released below, and the loop stops on its next test.
			if (0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
				Logger.getLogger(CrossDJActivity.class.getSimpleName()).log(Level.INFO, "End of stream.");
				readEnded = true;
			}

			switch (outIndex) {
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					// continue returns to the loop test without counting anything.
					continue;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					Log.i("Decoder Format", "output format has changed");
					MediaFormat oformat = decoder.getOutputFormat();
					initFormat(oformat);
					continue;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					// This break only leaves the switch; the loop polls again.
					break;
				default:
					if (outIndex >= 0) {
						// Example: a 4096-byte stereo buffer removes 4096 / (2 * 2) = 1024 frames;
						// the last buffer can push the count below zero.
						nbOfSamples -= bufferInfo.size / (channelCount * bytesPerSample);
						decoder.releaseOutputBuffer(outIndex, false);
					} else {
						// unexpected status: stop reading
						break readLoop;
					}
			}

		}

		// A positive remainder without end of stream means the loop was left on an unexpected
		// codec status.
		if (nbOfSamples > 0 && !readEnded) {
			Log.i("Data Loss", String.valueOf(nbOfSamples));
		}

		fillDecoderWithEncodedData();
	}

	/**
	 * Measures one full decode in wall-clock time and thread CPU time, with method tracing named
	 * "Decoder" around read only, so setup is outside the measurement.
	 */
	public static void testDecoder(String mediaPath) {
		BasicDecoderForTest audiodecoder = new BasicDecoderForTest();
		if (!audiodecoder.createDecoderForFile(mediaPath)) {
			return;
		}

		long t0 = System.currentTimeMillis();
		long tht0 = SystemClock.currentThreadTimeMillis();
		Debug.startMethodTracing("Decoder");

		audiodecoder.read((int) audiodecoder.mLenghthInSample);

		Debug.stopMethodTracing();
		long t1 = System.currentTimeMillis() - t0;
		long tht1 = SystemClock.currentThreadTimeMillis() - tht0;
		Log.i("Java decoder", String.valueOf(t1));
		Log.i("Java decoder thread", String.valueOf(tht1));
		audiodecoder.releaseDecoder(0);
	}

	/**
	 * Self-contained decode loop that opens its own extractor and codec, decodes the first audio
	 * track to end of stream, and then releases everything.
	 */
	public static void testDecoder2(String mediaPath) {

		MediaExtractor extractor;
		MediaCodec decoder = null;

		// Extractor
		extractor = new MediaExtractor();
		try {
			extractor.setDataSource(mediaPath);
		} catch (IOException e) {
			e.printStackTrace();
		}


		for (int i = 0; i < extractor.getTrackCount(); i++) {

			// Format
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			// Only the first track whose MIME type starts with "audio/" is selected and
			// configured; the loop then breaks.
			if (mime.startsWith("audio/")) {
				extractor.selectTrack(i);
				try {
					decoder = MediaCodec.createDecoderByType(mime);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (decoder == null) {
					extractor.release();
					return;
				}
				decoder.configure(format, null, null, 0);
				break;
			}
		}


		if (decoder == null) {
			Log.e("DecodeActivity", "Can't find video info!");
			extractor.release();
			return;
		}

		// Start the decoder
		decoder.start();
		ByteBuffer[] inputBuffers = decoder.getInputBuffers();
		BufferInfo info = new BufferInfo();
		boolean isEOS = false;

		do {
			if (!isEOS) {
				int inIndex = decoder.dequeueInputBuffer(10000);
				while (inIndex >= 0) {
					ByteBuffer buffer = inputBuffers[inIndex];
					int remainingSize = buffer.remaining();
					int sampleSize = 0;
					int offset = 0;
					// Packs several extracted samples into one input buffer at increasing offsets
					// while more than 1000 bytes remain. Example: 4096 remaining and a 417-byte
					// sample leave 3679 and offset 417. A sample under 100 bytes stops packing
					// early.
					while (remainingSize > 1000) {
						sampleSize = extractor.readSampleData(buffer, offset);
						remainingSize -= sampleSize;
						if (sampleSize < 0) {
							Log.d("DecodeActivity", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
							// End of stream is queued with the bytes gathered so far (offset), so
							// data already packed into this buffer is still submitted.
							decoder.queueInputBuffer(inIndex, 0, offset, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

							isEOS = true;
							break;
						} else {
							offset += sampleSize;
							extractor.advance();
							if (sampleSize < 100) {
								break;
							}
						}
					}
					if (isEOS) {
						break;
					} else {
						decoder.queueInputBuffer(inIndex, 0, offset, 0, 0);
					}
					// A 1 ms timeout looks for further free input slots, and the inner loop ends
					// when none is returned.
					inIndex = decoder.dequeueInputBuffer(1000);
				}
			}

			// Drain audio
			int outIndex = decoder.dequeueOutputBuffer(info, 10000);
			switch (outIndex) {
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
					break;

				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					MediaFormat format = decoder.getOutputFormat();
					Log.d("DecodeActivity", "New format " + format);
					break;

				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
					break;

				default:
					// Render is set to true, but configure was given no surface.
					decoder.releaseOutputBuffer(outIndex, true);
					break;
			}

			// All decoded frames have been rendered, we can stop
			// playing now
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				Log.d("DecodeActivity", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
				break;
			}
		} while (true);

		decoder.stop();
		decoder.release();
		extractor.release();
	}

}
