/*
 * Routes process creation, the clock and file access through one Spring component so the services
 * can ask for them by interface. File reads and writes use Commons IO and report failure through
 * the return value (false or null) after logging the IOException, instead of throwing it.
 */
package pl.solrivo.restserver.service.impl;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.SystemSupport;

@Component
public class SystemSupportImpl implements SystemSupport {

	private static Logger log = Logger.getLogger(SystemSupportImpl.class);

	@Override
	public ProcessBuilder getProcessBuilder(List<String> cmdList) {
		return new ProcessBuilder(cmdList);
	}

	@Override
	public File getFile(String dirName) {
		return new File(dirName);
	}

	@Override
	public Date getCurrentDate() {
		return new Date();
	}

	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public boolean saveFile(String dirName, byte[] file) {
		log.debug("start saveFile(dirName=" + dirName + ")");
		try {
			// Commons IO creates missing parent directories and overwrites an existing file.
			FileUtils.writeByteArrayToFile(new File(dirName), file);
			return true;
		} catch (IOException e) {
			// Only IOException is turned into false; runtime exceptions still reach the caller.
			log.error("Could not save file " + dirName, e);
			return false;
		}
	}

	@Override
	public byte[] readFile(String fileName) {
		log.debug("start readFile(fileName=" + fileName + ")");
		try {
			return FileUtils.readFileToByteArray(new File(fileName));
		} catch (IOException e) {
			log.error("Could not read file " + fileName, e);
			// Callers must check for null here, which is distinct from an empty file's empty
			// array.
			return null;
		}
	}

	@Override
	public boolean deleteFile(String path) {
		// File.delete reports a missing file or a non-empty directory as false rather than
		// throwing.
		return new File(path).delete();
	}

	@Override
	public boolean renameFile(String src, String dest) {
		// renameTo is platform dependent and can return false, for example when moving across file
		// systems.
		return new File(src).renameTo(new File(dest));
	}
}
