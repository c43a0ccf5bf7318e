/*
 * Ogg recorder whose encoding runs in native code: starting opens the output file through
 * openOutputFile with the base class's path and bitrate, and stopping adds no work. The
 * constructor registers dataSentToEncoder so the native side can report encoded frame counts,
 * which are converted to bytes for the base class.
 */
package com.evlevan.crossdj.audio;

import android.content.Context;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction;

public class OggRecorder extends AbstractRecorder {
	
	private final String Record_File_Ext = new String(".ogg");
	
public OggRecorder(Context applicationContext, String _Record_Dir, int sampleRate, int nbChannels) {
		super(applicationContext, _Record_Dir, sampleRate, nbChannels);
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.RECORDER,"data_sent_to_encoder", "audio/OggRecorder", "dataSentToEncoder", "(I)V", this);
		
	}

	@Override
	protected boolean concreteStartRecording() {
		return openOutputFile(recordFilePath, RecordBitRate);
		
	}

	@Override
	protected boolean concreteStopRecording() {
		return true;
	}
	
	/**
	 * Example: 1024 stereo frames give 1024 * 2 * 2 = 4096 bytes, assuming 2 bytes per sample.
	 */
	public void dataSentToEncoder(int nbSamples){
		amountOfdataSentToEncoder(nbSamples*2*channelNum);
	}
	
	@Override
	public String getRecordedFileExtension() {
		return Record_File_Ext;
	}

	private native boolean openOutputFile(String path, int bitrate);


}
