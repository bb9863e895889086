/*
 * Holds a fixed, ordered list of camera status names, filled once when the class is first loaded,
 * so a status number can be turned into a name by using it as a list index.
 */
package app.camera.data;

import java.util.ArrayList;

public class CameraStatus {
    /**
     * Twenty-five entries, positions 0 to 24; any other index makes get throw
     * IndexOutOfBoundsException. The list is public and mutable, so adding or removing entries
     * shifts every later position.
     */
    public static ArrayList<String> statusNames = new ArrayList<String>();
	static{
        statusNames.add("IDLE");
        statusNames.add("Error");
        statusNames.add("StillCapturing");
        statusNames.add("NotReady");
        statusNames.add("StillSaving");
        statusNames.add("MovieRecording");
        statusNames.add("MovieWaitRecStart");
        statusNames.add("MovieWaitRecStop");
        statusNames.add("MovieSaving");
        statusNames.add("AudioWaitRecStart");
        statusNames.add("AudioRecording");
        statusNames.add("AudioWaitRecStop");
        statusNames.add("AudioSaving");
        statusNames.add("IntervalRecording");
        statusNames.add("IntervalWaitRecStart");
        statusNames.add("IntervalWaitRecStop");
        statusNames.add("LoopWaitRecStart");
        statusNames.add("LoopRecording");
        // This is position 18 and holds the same name as position 16, so indexOf on this name
        // returns 16.
        statusNames.add("LoopWaitRecStart");
        statusNames.add("LoopWaitRecStop");
        statusNames.add("LoopSaving");
        statusNames.add("WhiteBalanceOnePushCapturing");
        statusNames.add("ContentsTransfer");
        statusNames.add("Streaming");
        statusNames.add("Deleting");
	}

}
