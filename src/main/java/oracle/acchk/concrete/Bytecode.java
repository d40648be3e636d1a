/*
 * Finds every class file under a path, including inside jar, ear, war and rar archives, and hands
 * each one's raw bytes to a consumer. consume recurses through directories and reads archive
 * entries in place, using read to drain the current entry or file. Any failure ends work on that
 * file and adds one to Counter.warn.
 */
package oracle.acchk.concrete;

import com.sun.istack.internal.NotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Utility to parse and extract class information from rar/ear/war/jar/class.
 *
 */
class Bytecode {

    static void consume( @NotNull File file , @NotNull Consumer< byte[ ] > consumer ) {
        try {
            // Each child gets its own recursive call, so a child that fails is caught and counted
            // there without stopping its siblings.
            if ( file.isDirectory() ) { /* Search inside ALL files in this PATH */
                for ( File f : file.listFiles() )
                    consume( f , consumer );
            } else if ( ( ( file.getName().endsWith( ".jar" ) && !file.getName().matches( "ojdbc(.*)" ) ) ) ||
                    ( file.getName().endsWith( ".ear" ) || ( file.getName().endsWith( ".war" ) || ( file.getName().endsWith( ".rar" ) ) ) ) ) { // Inside Archive
                // Archives are opened only for names ending .jar, .ear, .war or .rar. A jar whose
                // whole name starts with ojdbc is passed over, and entries not ending .class,
                // nested archives included, are ignored.
                JarInputStream jar = new JarInputStream( new FileInputStream( file ) );
                try {
                    for (; ; ) {
                        // for every class inside this archive
                        JarEntry jarEntry = jar.getNextJarEntry();
                        if ( null == jarEntry )
                            break;
                        if ( jarEntry.getName().endsWith( ".class" ) ) {
                            System.out.println( "Searching for [" + jarEntry.getName() + "] in [" + file.getName() + "]" );
                            // On a JarInputStream, read stops at the end of the current entry, so
                            // each call yields just that entry's bytes.
                            consumer.accept( read( jar ) );
                        }
                    }
                } catch ( Exception unReadable ) {
                    // A failing entry or consumer skips the rest of this archive as one warning,
                    // while classes already consumed stay counted.
                    Counter.warn += 1;
                    System.out.println("[WARNING] => Skip this file because unreadable");
                    System.out.println();
                } finally {
                    jar.close();
                }
            } else if ( file.getName( ).endsWith( ".class" ) ) { // Single class file outside any archive
                System.out.println( "Searching for [" + file.getName() + "]" );
                consumer.accept( read( new FileInputStream( file ) ) );
            }
        } catch (Exception e) {
            Counter.warn += 1;
            System.out.println("[WARNING] => Skip this file because unreadable");
            System.out.println();
        }
    }

    private static byte[] read( @NotNull InputStream file )
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[ 1 << 10 ]; // @ 1K chunk buffer
        // Reads up to 1 KB per call and appends it, ending as soon as read returns no bytes.
        for ( int read; ( read = file.read( buffer , 0 , buffer.length ) ) > 0; ) {
            baos.write( buffer , 0 , read );
        }
        return baos.toByteArray();
    }
}
