/*
 * Declares process creation, file save, read, delete and rename, and clock access as instance
 * methods, so these calls go through whatever implementation is supplied.
 */
package pl.solrivo.restserver.service;

import java.io.File;
import java.util.Date;
import java.util.List;

public interface SystemSupport {

    ProcessBuilder getProcessBuilder(List<String> cmdList);

    File getFile(String dirName);

    Date getCurrentDate();

    long currentTimeMillis();

    boolean saveFile(String dirName, byte[] file);

    byte[] readFile(String fileName);

    boolean deleteFile(String path);

    boolean renameFile(String src, String dest);
}
