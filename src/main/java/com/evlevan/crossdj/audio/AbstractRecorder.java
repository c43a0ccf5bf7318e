/*
 * Manages a recording that encodes PCM to a file, shared by concrete encoders. startRecording
 * checks free space and settings, points recordFilePath at a temporary file, asks the subclass to
 * start, then sets the native state to ON. Native code reports state changes back through
 * nativeRecorderStateChanged, which either opens a session or finishes the record. While
 * recording, amountOfdataSentToEncoder keeps the byte count behind isRecording, getRecordTime and
 * the periodic free-space checks. When recording ends, finishRecord renames the temporary file to
 * a timestamped track if any data was counted, then resets the counter to -1.
 */
package com.evlevan.crossdj.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction;
import com.evlevan.crossdj.utils.MemoryUtils;
import com.evlevan.crossdj.utils.SessionManager;
import com.evlevan.crossdjhero.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class AbstractRecorder
{
	/**
	 * Subclass hook that begins encoding into recordFilePath; returning false leaves the native
	 * state untouched and startRecording reports failure.
	 */
	protected abstract boolean concreteStartRecording();

	protected abstract boolean concreteStopRecording();

	// states (must be aligned with the native recorder states)
	protected enum RecorderState
	{
		/**
		 * Ordinals 0 and 1 are the values nativeRecorderStateChanged receives, so the order of
		 * these constants must not change.
		 */
		OFF, ON
	}

	private Context applicationContext = null;
	protected double byteToUsFactor = 0.;   // number of bytes to microseconds factor

	// total number of bytes sent to the encoder, -1 when no record is running.
	protected long totalBytesSentToEncoder = -1;
	// amount of data between two verifications of the space available.
	private long checkSpacePeriodInBytes = 0;
	// free version limited record time.
	private long freeVersionLimitationInBytes = 0;

	/**
	 * Base name of the file being written; the extension is appended, and saveTrack later renames
	 * it to a timestamped name.
	 */
	protected final String Record_Tmp_File_Name = new String("____recordTMP");
	protected String recordDirectory = null;
	private boolean memoryAlerted = false;
	private boolean disable = false;
	protected int RecordBitRate = 128;
	protected int sampleRate, channelNum;
	// accumulated data size to be checked before to decide to check the free spce available or not 
	protected long accumBytesNum = 0;
	// internal file path of the current recording.
    protected String recordFilePath = null;


    
    public AbstractRecorder(Context appContext, String directory, int rate, int channels)
	{
		super();
        sampleRate = rate;
        channelNum = channels;
        applicationContext = appContext;
        recordDirectory = directory;
        File recordFolder = new File(recordDirectory);
		if (!recordFolder.exists())
		{
			recordFolder.mkdirs();
		}

        // Microseconds of audio per byte of 16-bit PCM: at 44100 Hz stereo, 1000000 / (2*2*44100)
        // ≈ 5.669 µs per byte.
        byteToUsFactor = (double)1000000 / (channelNum * 2 * sampleRate);
        // At 44100 Hz stereo this is 44100*20*2*2 = 3,528,000 bytes between free-space checks.
        checkSpacePeriodInBytes = sampleRate * 20 * 2 * channelNum; //period of 20sec.
        freeVersionLimitationInBytes = sampleRate * 300 * 2 * channelNum;//limitation after 5minutes.
        // Registers nativeRecorderStateChanged by name and JNI signature, so renaming it or
        // changing its int parameter breaks the native callback.
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.RECORDER, "state", "audio/AbstractRecorder", "nativeRecorderStateChanged", "(I)V", this);
	}

	protected void recordDidStart()
	{

    }

	protected void recordDidStop()
	{
    }

    /**
     * Returns true only when initRecord succeeds and the subclass starts; the session start and
     * the track save happen later, in the native state callback.
     */
    public boolean startRecording(Context context)
    {
		boolean result = false;
		if (initRecord(context))
		{
            // Set before concreteStartRecording runs, so the subclass has the temporary path
            // available when it starts.
            String fileName = Record_Tmp_File_Name.concat(this.getRecordedFileExtension());
            recordFilePath = (new File(recordDirectory, fileName)).getAbsolutePath();
			if (concreteStartRecording())
			{
                setNativeRecorderState(AbstractRecorder.RecorderState.ON);
                result = true;
            }
        }
        return result;
    }

    /**
     * Only a successful subclass stop switches the native state OFF; the track is saved when
     * native code then reports state 0.
     */
    public void stopRecording()
    {
        if (concreteStopRecording())
        {
            setNativeRecorderState(AbstractRecorder.RecorderState.OFF);
        }
    }

	/**
	 * Invoked from native code through the listener registered in the constructor; 0 stops and
	 * saves, 1 starts the session, and any other value is ignored.
	 */
	public void nativeRecorderStateChanged(int state)
	{
		if (state == 0)
		{
            recordDidStop();
            finishRecord();
		}
		else if (state == 1)
		{
            recordDidStart();
            SessionManager.getInstance(applicationContext).startRecordingSession();
		}
	}
	
	private String getDefaultTrackName()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd - hh:mm:ss a", Locale.US);
		String original = sdf.format(new Date());
		String eventuallyModifiedName = new String(original);
		
		int copyIndex = 2;
		
		// Appends _02, _03 and so on to the timestamp until no file with that name and extension
		// exists, e.g. a second save within the same second becomes "<stamp>_02".
		while(new File(recordDirectory, eventuallyModifiedName.concat(getRecordedFileExtension())).exists())
		{
			eventuallyModifiedName = String.format(Locale.US, "%s_%02d", original, copyIndex++);
		}
		
		return eventuallyModifiedName;
	}

    /**
     * Renames the temporary file to a free timestamped name and hands the final file to the
     * session manager; returns false if no rename succeeds.
     */
    protected boolean saveTrack()
    {
        boolean result = false;
		String trackName = getDefaultTrackName();
        trackName = trackName.concat(getRecordedFileExtension());
        File trackFile = new File(recordDirectory, trackName);
        if (!trackFile.exists())
        {
            boolean succeed = false;
            File tmp = new File(recordDirectory, Record_Tmp_File_Name.concat(getRecordedFileExtension()));
            succeed = tmp.renameTo(trackFile);
            if (!succeed)
            {
                // test if ':' characters in the filename have bad effects on the file system
	            // So we replace it by '.'
	            // Then rename operation will success.
                trackName = trackName.replace(':','.');

		        trackFile = new File(recordDirectory, trackName);
                succeed = tmp.renameTo(trackFile);
            }

            if (succeed)
            {
                SessionManager.getInstance(applicationContext).finishRecordingSession(trackFile);
                result = true;
            }
        }
        return result;
    }

    /**
     * Both names are given without extension; returns false without touching anything when the
     * destination already exists.
     */
    public boolean renameTrack(String src, String dest)
    {
        boolean result;
        File destFile = new File(recordDirectory, dest.concat(getRecordedFileExtension()));
        if (destFile.exists())
        {
            result = false;
        }
        else
        {
            File srcFile = new File(recordDirectory, src.concat(getRecordedFileExtension()));
            result = srcFile.renameTo(destFile);
        }
        return result;
    }

    /**
     * Takes a base name without extension and returns the result of File.delete.
     */
    public boolean deleteTrack(String pathToDelete)
    {
        boolean result;
        File file = new File(recordDirectory, pathToDelete.concat(getRecordedFileExtension()));
        result = file.delete();
        return result;
    }

    /**
     * False both when idle (-1) and right after start until the first bytes reach the encoder (0).
     */
    public boolean isRecording()
    {
        return totalBytesSentToEncoder > 0;
    }

    /**
     * E.g. 3,528,000 bytes at 5.669 µs per byte gives 20,000 ms; when idle, -1 byte gives -0.0057
     * ms, which truncates to 0.
     */
    public long getRecordTime()	// return recording time in milliseconds.
	{
		// byteToUsFactor contains the duration in microseconds of 1 byte of data = 1000000/(sample rate * bytes/sample * channel number)
		return (long)(( byteToUsFactor * totalBytesSentToEncoder ) / 1000.0) ;
	}

	public String getRecordDirectory()
	{
		return recordDirectory;
	}

	/**
	 * Called by the streamer callbacks in order to
	 * provide the size of the amount of data generated by the streamer.
	 */
	void amountOfdataSentToEncoder(int bytesNumber)
	{
		totalBytesSentToEncoder = totalBytesSentToEncoder + bytesNumber;
		accumBytesNum += bytesNumber;

		// The check runs on the caller's thread once more than checkSpacePeriodInBytes has
		// accumulated since the last check; then the counter restarts.
		if (accumBytesNum > checkSpacePeriodInBytes)
		{
			accumBytesNum = 0;

			checkFreeSpace(false);
		}		
	}

    /**
     * Returns false below 60 in the units MemoryUtils reports; below 100 it warns once per
     * recorder instance, since nothing in the class clears memoryAlerted.
     */
    private boolean  checkFreeSpace(boolean beforeStart)
    {
        boolean result = true;
        long availableMemory = MemoryUtils.getAvailableExternalMemorySize();
        if (availableMemory < 60)
        {
            // Before start, the toast is shown directly on the calling thread; during recording,
            // the stop is posted to the main looper instead.
            if (beforeStart)
            {
                Toast toast = Toast.makeText(applicationContext, R.string.cross_dj_saturated_storage_not_enough_free_space_to_record_your_mix, Toast.LENGTH_LONG);
                toast.show();
            }
            else
            {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        stopRecording();
                    }
                });
            }
            result = false;
        }
        else if (availableMemory < 100 && !memoryAlerted)
        {
            memoryAlerted = true;
            // Posted to the main looper because this branch can run from amountOfdataSentToEncoder
            // on whatever thread calls it.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast toast = Toast.makeText(applicationContext, R.string.cross_dj_saturated_storage_your_recording_might_stop_soon_because_no_more_free_space_is_available, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
        return result;
    }

    /**
     * When disabled, shows a message and fails; otherwise zeroes both counters before the space
     * check and reads the bit rate preference, defaulting to 128.
     */
    private boolean  initRecord(Context context)
    {
		boolean result = false;
		if (disable)
        {
			String title = context.getString(R.string.app_name);
			String msg = context.getString(R.string.record_is_not_available_in_external_mixer_mode);
			CrossDJActivity.showMessage(title, msg, context);
		}
        else
        {
            totalBytesSentToEncoder = 0;
            accumBytesNum = 0;
            if (checkFreeSpace(true))
            {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                RecordBitRate = pref.getInt("rec_bit_rate", 128);
                result = true;
            }
        }
		return result;
	}
	
	/**
	 * Called on native state 0; saves only when at least one byte was counted, then marks the
	 * recorder idle with -1.
	 */
	public void finishRecord()
	{
        recordFilePath = null;
		if (totalBytesSentToEncoder > 0)
		{
			saveTrack();
		}
		totalBytesSentToEncoder = -1;
	}

	/**
	 * Passing true stops any running record and makes later starts fail in initRecord; passing
	 * false only re-enables recording.
	 */
	public void disableRecord(boolean reason)
	{
		disable = reason;
		if (disable)
			stopRecording();	
	}



	// JNI HELPER FUNCTIONS
	private native void setNativeRecorderState(AbstractRecorder.RecorderState state);
	
	/**
	 * Appended to every track name, including the temporary one, so it decides which files this
	 * class finds, renames and deletes.
	 */
	public abstract String getRecordedFileExtension();
}
