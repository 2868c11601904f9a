/*
 * Scans one source file for several keywords in parallel and, for each keyword, copies to its own
 * output file the read chunks of the source that contain it. The constructor queues the keywords,
 * run submits one ChildThread task per keyword to a ten-thread pool, and each task takes one
 * keyword from the shared queue. Each task calls init itself, which sets the shared source File,
 * then streams the source in 1024-byte reads.
 */
package com.garsaria.virtio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DispatchKeyword {
    /**
     * ConcurrentLinkedQueue lets tasks poll at the same time, so each queued keyword goes to only
     * one task.
     */
    private Queue<String> keywordQueue= new ConcurrentLinkedQueue<>();
    private String[] args;
    private File file;
    private ExecutorService service = Executors.newFixedThreadPool(10);

    public DispatchKeyword(String[] args){
        this.args = args;
        // Starts at 1 because args[0] is the source path, not a keyword.
        for(int i=1;i<args.length;i++){
            keywordQueue.add(args[i]);
        }
    }

    // The first argument is the source file, the remaining ones are keywords.
    public boolean init(){
        if(args.length<2){
            return false;
        }else{
            file = new File(args[0]);
            // Besides the check, this sets the shared file field that every task reads.
            return file.exists();
        }
    }

    public void run(){
        // One task per keyword: a file plus three keywords gives three tasks.
        for(int i=0;i<args.length-1;i++){
            ChildThread childThread = new ChildThread();
            service.submit(childThread);
        }
        // Already submitted tasks still run, but run returns without waiting for them.
        service.shutdown();
    }

    /**
     * Submitted as a Runnable, so run executes on a pool thread rather than on a thread of its
     * own.
     */
    class ChildThread extends Thread{
        private BufferedInputStream in;
        private BufferedOutputStream out;

        @Override
        public void run() {
            // main never calls init, so each task runs the check, and a failed check leaves the
            // task doing nothing.
            if(init()){
                String name = keywordQueue.poll();
                if(name==null){
                    return;
                }else {
                    File outFile = new File("/tmp/virtio_blk/"+name+".txt");

                    try {
                        if (!outFile.exists()) {
                            outFile.createNewFile();
                        }
                        in = new BufferedInputStream(new FileInputStream(file));
                        // FileOutputStream truncates any existing output file for this keyword.
                        out = new BufferedOutputStream(new FileOutputStream(outFile));
                    }catch (IOException e){
                        System.out.println("IO Error!");
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        return;
                    }

                    byte[] buf = new byte[1024];
                    int size = 0;
                    String chunk = null;
                    String last = "";
                    // Tracks whether the previous chunk was already written, so a boundary match
                    // never writes it twice.
                    boolean lastWritten = false;
                    try {
                        // Chunks are read one char per byte, so the keyword is matched by its
                        // UTF-8 bytes and a chunk is written back byte for byte.
                        String key = new String(name.getBytes("utf-8"), "ISO-8859-1");
                        while ((size = in.read(buf)) != -1) {
                            chunk = new String(buf, 0, size,"ISO-8859-1");
                            // A matching 1024-byte chunk is written whole; an occurrence that
                            // crosses into it from the chunk before writes that chunk too.
                            int from = Math.max(0, last.length() - key.length() + 1);
                            int at = (last + chunk).indexOf(key, from);
                            if (at >= 0 && at < last.length() && !lastWritten) {
                                out.write(last.getBytes("ISO-8859-1"));
                            }
                            lastWritten = at >= 0;
                            if (lastWritten) {
                                out.write(chunk.getBytes("ISO-8859-1"));
                            }
                            last = chunk;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally {
                        try {
                            // Both streams are closed even when reading fails partway.
                            out.close();
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public static void main(String[] args) {
        DispatchKeyword dispatchKeyword = new DispatchKeyword(args);
        dispatchKeyword.run();
    }
}
