/*
 * Saves each uncaught throwable as a timestamped report file, starts a background upload, then
 * passes the crash on to the handler that was the default when this one was built. addError is
 * also the path for manually reported errors.
 */
package com.torrofen;

import java.io.File;

class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    public CustomExceptionHandler() {
        // get the default uncaught exception handler that is registered
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    static void addError(Throwable throwable, boolean force_close, String info) {
        // Every Throwable is caught so a failure while writing a report never escapes from crash
        // handling.
        try {
            String text = ExceptionSerializer.serializeError(throwable, force_close, info);
            StaticVariables.FILES_PATH.mkdirs();
            StringBuilder sb = new StringBuilder();
            sb.append(System.currentTimeMillis());
            // The ".report" suffix is what Sender's filter picks up for upload.
            sb.append(".report");
            String filename = sb.toString();
            Utils.saveToFile(text, new File(StaticVariables.FILES_PATH, filename));
            Sender.sendInThread();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
    	addError(e, true, null);
        defaultExceptionHandler.uncaughtException(t, e);
    }

}
