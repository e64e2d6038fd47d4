/*
 * Queues one WorkManager upload job per recording chunk and reports each job's state changes to an
 * UploadJobStatusCallback. AddJobToQueue tags each request with an ID built from the recording ID,
 * chunk ID and chunk count, then watches that tag on the main thread. onChanged parses those three
 * fields back out of the tag and turns the job's state into an integer code for the callback.
 * CheckIfJobInQueue looks up the same tag synchronously to tell whether a chunk is still pending.
 */
package com.ralnerio;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralnerio.SessionRecording.UploadSessionPartWorker;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class UploadSessionManager implements Observer<List<WorkInfo>> {
    /**
     * Every job tag begins with this prefix; onChanged uses it to tell job tags apart from other
     * tags on the same WorkInfo, such as the worker class name WorkManager adds.
     */
    public static final String WORK_ID_TAG_PREFIX = "work_";
    public static final String WORK_ID_SEPARATOR = "_";

    private final WorkManager workManager;
    /**
     * May stay null; onChanged then drops every update.
     */
    private UploadJobStatusCallback callback;

    public UploadSessionManager(){
        this.workManager = WorkManager.getInstance();
    }

    public UploadSessionManager(WorkManager workManagerInstance){
        this.workManager = workManagerInstance;
    }

    public void SetCallback(UploadJobStatusCallback callback){
        this.callback = callback;
    }

    public void AddJobToQueue(String url, String filePath, String recordingID, int chunkID, int total_chunks){
        // total_chunks is not handed to the worker; it travels only inside the tag.
        Data inputData = new Data.Builder()
                .putString(UploadSessionPartWorker.KEY_URL_ARG, url)
                .putString(UploadSessionPartWorker.KEY_FILE_PATH_ARG, filePath)
                .putString(UploadSessionPartWorker.KEY_RECORDING_ID_ARG, recordingID)
                .putInt(UploadSessionPartWorker.KEY_CHUNK_ID_ARG, chunkID)
                .build();
        //every job we would like to track progress of needs to have a tag
        //we will query the job queue based on whether this tag exists or not
        String workID = GetWorkID(recordingID, chunkID, total_chunks);
        // A job waits in the queue until an unmetered network is available, so it can stay
        // ENQUEUED for a long time, and CheckIfJobInQueue keeps returning true meanwhile.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadSessionPartWorker.class)
                .setInputData(inputData)
                .setConstraints(constraints)
                .addTag(workID).build();

        workManager.enqueue(request);

        //we will be observing future uploads on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppCompatActivity activity = ContextManager.getActivity();
                // LiveData.observe must be called on the main thread, hence the post. The activity
                // from ContextManager is the lifecycle owner, so updates stop once it is
                // destroyed. Each queued job adds one more observation, and all of them feed this
                // same observer.
                workManager.getWorkInfosByTagLiveData(workID).observe(activity, UploadSessionManager.this);
            }
        });
    }

    @Override
    public void onChanged(List<WorkInfo> workInfos) {
        for (WorkInfo w:workInfos){
            WorkInfo.State state = w.getState();
            for (String tag:w.getTags()){
                if (!tag.startsWith(WORK_ID_TAG_PREFIX)) continue;
                //we found our tag that started with work
                //split it and get all data related to the job request:
                String recordingID = GetRecordingIDFromWorkID(tag);
                int chunkID = GetChunkIDFromWorkID(tag);
                int total_chunks = GetTotalChunksFromWorkID(tag);
                if (callback!=null)
                    callback.OnUpdate(recordingID,chunkID,total_chunks,GetStatusInt(state));
                // Only the first job tag of each WorkInfo is used, so each job gives at most one
                // callback per change.
                break;
            }
        }
    }

    /**
     * Blocks the calling thread until WorkManager answers. Returns true only if some job with this
     * exact tag is ENQUEUED or RUNNING. BLOCKED or finished jobs give false, as does an
     * ExecutionException or InterruptedException.
     */
    public boolean CheckIfJobInQueue(String recordingID, int chunkID, int totalChunks){
        String workID = GetWorkID(recordingID, chunkID, totalChunks);
        ListenableFuture<List<WorkInfo>> jobStatuses = this.workManager.getWorkInfosByTag(workID);
        if (jobStatuses == null) return false;
        try {
            List<WorkInfo> workInfos = jobStatuses.get();
            for (WorkInfo w:workInfos){
                WorkInfo.State state = w.getState();
                boolean queued = state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED;

                if (queued && w.getTags().contains(workID))
                    return true;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Example: recording "abc", chunk 2 of 5 gives "work_abc_2_5".
     */
    public static String GetWorkID(String recordingID, int chunkID, int total_chunks){
        return WORK_ID_TAG_PREFIX + recordingID + WORK_ID_SEPARATOR + chunkID + WORK_ID_SEPARATOR + total_chunks;
    }
    /**
     * Splitting "work_abc_2_5" on the separator gives "abc", 2 and 5 at indexes 1 to 3. The three
     * parsers rely on recording IDs that hold no underscore: with "a_b", index 1 gives "a" and
     * index 2 gives "b", which parseInt rejects.
     */
    public static String GetRecordingIDFromWorkID(String workID){
        return workID.split(WORK_ID_SEPARATOR)[1];
    }

    public static int GetChunkIDFromWorkID(String workID) {
        return Integer.parseInt(workID.split(WORK_ID_SEPARATOR)[2]);
    }

    public static int GetTotalChunksFromWorkID(String workID) {
        return Integer.parseInt(workID.split(WORK_ID_SEPARATOR)[3]);
    }

    /**
     * Produces the integer status codes passed to the callback's OnUpdate.
     */
    public static int GetStatusInt(WorkInfo.State state) {
        switch (state){

            case ENQUEUED:
                return 1;
            case BLOCKED:
                return 2;
            case RUNNING:
                return 3;
            case SUCCEEDED:
                //any other state, such as FAILED or CANCELLED, is reported as 0
                return 4;
            default:
                return 0;
        }
    }
}
