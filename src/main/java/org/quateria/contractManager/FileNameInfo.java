/*
 * Holds a file name and a type read from one line of a Unix-style long directory listing.
 * parseUnixListing takes the type from the first token and the name from the last token.
 */
package org.quateria.contractManager;

import java.util.StringTokenizer;

class FileNameInfo {

    public static final int UNKNOWN = 0;
    public static final int FILE = 1;
    public static final int DIRECTORY = 2;
    private String fileName;
    private int fileType = 0;

    public FileNameInfo() {
            fileName = "";
    }

    public FileNameInfo(String fName) {
            fileName = fName;
    }

    public String getFileName() {
            return fileName;
    }	

    public void setFileName(String fName) {
            fileName = fName;
    }

    public boolean isFile() {
            if (fileType == FILE) {
                    return true;
            }
            return false;
    }

    public boolean isDirectory() {
            if (fileType == DIRECTORY) {
                    return true;
            }
            return false;
    }

    public void parseUnixListing(String line) {
       String tStr = null;
       int tokenNum = 0;

       StringTokenizer sTok = new StringTokenizer(line);

       while (sTok.hasMoreTokens()) {
               tokenNum++;
               tStr = sTok.nextToken();
               if (tokenNum == 1) {
                       // The type is set only when the first token has exactly ten characters and
                       // starts with 'd' or '-'. For example, "drwxr-xr-x 2 u g 4096 x y dir"
                       // gives DIRECTORY and name "dir". Otherwise fileType keeps its previous
                       // value, since it is never reset.
                       if (tStr.length() == 10) {
                               if (tStr.charAt(0) == 'd') {
                                       fileType = DIRECTORY;
                               } else if (tStr.charAt(0) == '-') {
                                       fileType = FILE;
                               }
                       }
               }
       }
       // A name containing spaces keeps only its last word, and a blank line sets the name to "".
       if (tokenNum > 0) {
               setFileName(tStr);
       } else {
               setFileName("");
       }
    }

}
