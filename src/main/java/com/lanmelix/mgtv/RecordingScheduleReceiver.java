/*
 * Handles two kinds of broadcast. A scheduled-recording alarm becomes a start of RecordingService
 * carrying the schedule id. Boot, app update or an exact-alarm permission change leads to
 * re-arming the quality scan job and restoring stored schedules.
 */
package com.lanmelix.mgtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class RecordingScheduleReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context,Intent intent){
        if("MG_RECORD_SCHEDULE".equals(intent.getAction())&&intent.getData()!=null){
            // The schedule id travels in the data URI's scheme-specific part.
            String id=intent.getData().getSchemeSpecificPart();
            Intent service=new Intent(context,RecordingService.class).setAction("MG_RECORD_SCHEDULE")
                    .putExtra("schedule_id",id);
            // If the service may not start, record this occurrence as failed before the receiver ends.
            try{
                // From Android 8.0 a background start has to go through startForegroundService.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)context.startForegroundService(service);
                else context.startService(service);
            }catch(RuntimeException start){
                // goAsync keeps the broadcast alive past onReceive so the failure can be stored on
                // a worker thread; finish() in finally releases it even if storing throws.
                PendingResult p=goAsync();
                new Thread(()->{try{
                    RecordingSchedules.outcome(context,id,"failed","The device did not allow background recording to start.");
                }finally{p.finish();}},"MGTV-schedule-denied").start();
            }
        } else if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                ||Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
                ||AlarmPermission.action().equals(intent.getAction())){
            // After an update the app is reopened; in all cases the scan job and stored schedules are set again.
            if(Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))UpdateInstaller.reopenAfterUpdate(context);
            PendingResult p=goAsync();
            new Thread(()->{try{
                QualityScanJob.schedule(context);
                // Exceptions are dropped so finish() still runs; a throw from schedule() also
                // skips restore().
                RecordingSchedules.restore(context);
            }catch(Exception ignored){}finally{p.finish();}},"MGTV-schedule-restore").start();
        }
    }

    private static final class AlarmPermission {
        static String action(){return "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED";}
    }
}
