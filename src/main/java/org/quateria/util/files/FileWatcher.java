/*
 * Watches a directory tree and reports file changes through a DirectoryCallback. The constructor
 * creates the base directory if needed, registers it and every subdirectory with one WatchService,
 * and reports files already present as created. run then blocks on that service, registers
 * directories created later, and forwards create, modify and delete events for non-directory
 * paths. The files list of known paths is filled by that first scan and by the run loop.
 */
package org.quateria.util.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;

import org.quateria.util.Logger;

public class FileWatcher implements Runnable {
	private Logger logger;
	private DirectoryCallback callback;
	private WatchService watchService;
	/**
	 * addFiles checks this list so a file already known is not reported again when its directory
	 * is walked.
	 */
	private ArrayList<Path> files = new ArrayList<Path>();
	
	public FileWatcher(Path basePath, Logger logger, DirectoryCallback callback) throws IOException {
		this.logger = logger;
		this.callback = callback;
        
        this.watchService = FileSystems.getDefault().newWatchService();
		File baseDirectory = basePath.toFile();
		if(!baseDirectory.exists()) baseDirectory.mkdirs();
        registerRecursive(basePath);
	}

	@Override
	public void run() {
		WatchKey key;
        try {
			// take blocks until some registered directory has pending events.
			while ((key = watchService.take()) != null) {
			    for (WatchEvent<?> event : key.pollEvents()) {
			    	if(event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
			    		// The event context is relative to the watched directory, so it is
			    		// resolved against the key's path to get the full path.
			    		Path path = ((Path)key.watchable()).resolve((Path)event.context());
		    			File file = new File(path.toString());
		    			if(!file.isDirectory()) {
		    				if(!files.contains(path)) files.add(path);
		    				callback.onNewFile(path, event.kind());
		    			}
			    	} else if(event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
			    		Path path = ((Path)key.watchable()).resolve((Path)event.context());
		    			File file = new File(path.toString());
		    			if(file.isDirectory()) {
		    				callback.onNewDirectory(path);
		    				logger.log_srvMsg("QuateriaUtil", "FileWatcher", Logger.INFO, "register directory: " + path.toAbsolutePath().toString());
	    					try {
	    						// Walking the new directory also registers nested subdirectories
	    						// that appeared before it was watched, and reports the files
	    						// already inside it.
	    						registerRecursive(path);
	    					} catch (IOException e) {
	    						// a directory removed or unreadable before it is walked is skipped
	    						logger.log_srvMsg("QuateriaUtil", "FileWatcher", Logger.ERR, e);
	    					}
		    			} else {
		    				callback.onNewFile(path, event.kind());
		    				if(!files.contains(path)) files.add(path);
		    			}
			    	} else if(event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
			    		Path path = ((Path)key.watchable()).resolve((Path)event.context());
		    			File file = new File(path.toString());
		    			if(!file.isDirectory()) {
		    				files.remove(path);
		    				callback.onFileDeleted(path);
		    			}
		    		}
			    }
			    // Resetting the key re-arms it; without this the directory would deliver no
			    // further events.
			    key.reset();
			}
		} catch (InterruptedException e) {
			logger.log_srvMsg("QuateriaUtil", "FileWatcher", Logger.ERR, e);
			// Restores the interrupt flag so code running on this thread afterwards can see the
			// interruption.
			Thread.currentThread().interrupt();
		} finally {
			try {
				watchService.close();
			} catch (IOException e) {
				logger.log_srvMsg("QuateriaUtil", "FileWatcher", Logger.ERR, e);
			}
		}
	}
	
	private void registerRecursive(final Path root) throws IOException {
	    // register all subfolders
	    Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
	        @Override
	        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
	        	logger.log_srvMsg("QuateriaUtil", "FileWatcher", Logger.INFO, "register directory: " + dir.toAbsolutePath().toString());
	            dir.register(watchService,
	                    StandardWatchEventKinds.ENTRY_CREATE,
	                    StandardWatchEventKinds.ENTRY_MODIFY,
	                    StandardWatchEventKinds.ENTRY_DELETE);
	            // Runs once per directory as it is registered, so each directory's direct files
	            // are reported then.
	            addFiles(dir);
	            return FileVisitResult.CONTINUE;
	        }
	    });
	}
	
	private void addFiles(Path root) {
		for(File file : root.toFile().listFiles()) {
			if(!file.isDirectory()) {
				if(!files.contains(file.toPath())) {
    				files.add(file.toPath());
    				callback.onNewFile(file.toPath(), StandardWatchEventKinds.ENTRY_CREATE);
				}
			}
		}
	}

}
