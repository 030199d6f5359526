package com.lanmelix.mgtv;

/** Final state and user-facing wording for a finished recording. A gap note is
 * shown only when at least a minute is missing and no error was reported. */
final class RecordingOutcome {
    static final long GAP_NOTE_MS=60_000;
    static String state(long written,String error){
        // Any footage at all with an error counts as interrupted, while zero bytes fails whatever
        // the error. error must not be null.
        return written==0?"failed":error.isEmpty()?"completed":"interrupted";
    }
    static String message(long written,String error,boolean external){
        return !error.isEmpty()?error:written==0?"No footage arrived before recording stopped."
                :external?"Recording saved to selected external storage":"Recording saved to internal storage";
    }
    static String gapNote(long gapMs,String error){
        if(!error.isEmpty()||gapMs<GAP_NOTE_MS)return "";
        // Rounded to the nearest minute, e.g. 90,000 ms gives 2 and 60,000 ms gives 1.
        long m=Math.max(1,Math.round(gapMs/60_000d));
        return "About "+m+" min "+(m==1?"is":"are")+" missing where the provider's stream dropped.";
    }
    static String notice(String title,String state,String error,String gap){
        String name=title==null||title.trim().isEmpty()?"":": "+title.trim();
        if("completed".equals(state))return "Recording saved"+name+(gap.isEmpty()?"":". "+gap);
        // Tolerates a null error, unlike state() and message().
        String why=error!=null&&!error.isEmpty()?first(error):"No footage arrived.";
        return "Recording stopped early"+name+". "+why;
    }
    /** Keeps only the first sentence so the notice stays short. */
    private static String first(String s){int i=s.indexOf(". ");return i>0?s.substring(0,i+1):s;}
}
