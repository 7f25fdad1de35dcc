/*
 * Wraps Apache Commons Net FTP/FTPS clients as a singleton that browses, edits, uploads to and
 * downloads from one remote server. login, through loginSelf, stores every connection setting in
 * fields and keeps the connected client as ftpClient. Each later operation first reconnects from
 * those stored settings when its client is null or disconnected. Downloads use a separate client,
 * downloadFtpClient. Uploads and downloads register a TransferSize listener in a shared map keyed
 * by direction and path, and getTransferSize reads it as a percentage until disconnect clears the
 * map.
 */
package com.ralrilor.app.filemanager.net;

import android.text.TextUtils;
import android.util.Log;

import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.model.DocumentInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.util.TrustManagerUtils;

public class FtpClientService {

    /**
     * The connection for browsing and editing, set only after a loginSelf call with clientType 0
     * has listed the directory; a failed login leaves the previous client here.
     */
    private FTPClient ftpClient;
    /**
     * Used only by downFile, and set by a loginSelf call with clientType 1.
     */
    private FTPClient downloadFtpClient;

    public static final String CHARSET_GBK = "GBK";
    public static final String CHARSET_UTF_8 = "UTF-8";
    public static final String CHARSET_ISO_8859_1 = "ISO-8859-1";
    public static final String CHARSET_ISO_8859_2 = "ISO-8859-2";
    public static final String CHARSET_ISO_8859_3 = "ISO-8859-3";
    public static final String CHARSET_ISO_8859_4 = "ISO-8859-4";
    public static final String CHARSET_ISO_8859_5 = "ISO-8859-5";
    public static final String CHARSET_ISO_8859_6 = "ISO-8859-6";
    public static final String CHARSET_ISO_8859_7 = "ISO-8859-7";
    public static final String CHARSET_ISO_8859_8 = "ISO-8859-8";
    public static final String CHARSET_ISO_8859_9 = "ISO-8859-9";
    public static final String CHARSET_ISO_8859_10 = "ISO-8859-10";
    public static final String CHARSET_ISO_8859_11 = "ISO-8859-11";
    public static final String CHARSET_ISO_8859_12 = "ISO-8859-12";
    public static final String CHARSET_ISO_8859_13 = "ISO-8859-13";
    public static final String CHARSET_ISO_8859_14 = "ISO-8859-14";
    public static final String CHARSET_ISO_8859_15 = "ISO-8859-15";
    public static final String CHARSET_ISO_8859_18 = "ISO-8859-16";
    public static final String CHARSET_BIG_5 = "BIG5";
    public static final String CHARSET_EUC_JP = "EUC-JP";
    public static final String CHARSET_EUC_KR = "EUC-KR";
    public static final String CHARSET_UTF_16 = "UTF-16";
    public static final String CHARSET_UTF_32 = "UTF-32";
    public static final String CHARSET_VISCII = "VISCII";
    public static final String CHARSET_ISCII = "ISCII";
    public static final String CHARSET_TSCII = "TSCII";
    public static final String CONNECT_MODE_FTP = "FTP";
    public static final String CONNECT_MODE_FTPS = "FTPS";
    public static final String FTP_MODE_ACTIVE = "ACTIVE";
    public static final String FTP_MODE_PASSIVE = "PASSIVE";
    public static int STEP_GO_AHEAD = 1;
    public static int STEP_FALL_BACK = 2;
    /**
     * Maps each charset name to a short language tag; the static block fills it once when the
     * class loads.
     */
    private static Map<String, String>     LANGUAGE_CODE      = new TreeMap<String, String>();
    static {
        LANGUAGE_CODE.put(CHARSET_GBK, "zh");
        LANGUAGE_CODE.put(CHARSET_UTF_8, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_1, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_2, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_3, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_4, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_5, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_6, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_7, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_8, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_9, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_10, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_11, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_12, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_13, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_14, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_15, "en");
        LANGUAGE_CODE.put(CHARSET_ISO_8859_18, "en");
        LANGUAGE_CODE.put(CHARSET_BIG_5, "zh");
        LANGUAGE_CODE.put("EUC_JP", "jp");
        LANGUAGE_CODE.put(CHARSET_EUC_KR, "kr");
        LANGUAGE_CODE.put(CHARSET_UTF_16, "en");
        LANGUAGE_CODE.put(CHARSET_UTF_32, "en");
        LANGUAGE_CODE.put(CHARSET_VISCII, "vn");
        LANGUAGE_CODE.put(CHARSET_ISCII, "in");
        LANGUAGE_CODE.put(CHARSET_TSCII, "th");
    }

    /**
     * The settings below are written at the start of every loginSelf call, even one that then
     * fails to connect, and each reconnect replays them.
     */
    private String _connectMode;
    private String _serverName;
    private String _port;
    private String _username;
    private String _password;
    private String _remotePath;
    private String _charset;
    private String _ftpmode;
    private String _ftpsport;
    private String _trustmgr;
    private String _anonymous;
    private String _ssl;

    /**
     * Keys are "upload_file_" plus remotePath, separator and file name, or "down_file_" plus the
     * remote file. A ConcurrentHashMap lets entries be read and written from different threads
     * without outside locking.
     */
    private static final Map<String, TransferSize> transSize = new ConcurrentHashMap<>();

    private FtpClientService() {
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * creates the instance exactly once.
     */
    private static class FtpClientServiceHolder {
        private final static FtpClientService instance = new FtpClientService();
    }

    public static FtpClientService getInstance() {
        return FtpClientServiceHolder.instance;
    }

    /**
     * Deletes recursively: it lists path, deletes plain files, recurses into everything else, then
     * removes path itself. For example, "/a" holding file x and folder d deletes "/a/x", recurses
     * into "/a/d", then removes "/a". On IOException it disconnects ftpClient and returns false.
     */
    private boolean delPath(String path) {
        if (ftpClient == null || !ftpClient.isConnected()) {
            login(_connectMode, _serverName, _port, _username, _password, _charset, _ftpmode, _anonymous, _remotePath, _ssl, _ftpsport, _trustmgr);

        }

        if (ftpClient == null) {
            return false;
        }
        try {

            FTPFile[] files = ftpClient.listFiles(path);

            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    // Child paths are joined with File.separator, the local platform separator,
                    // and the result of each deleteFile is not checked.
                    ftpClient.deleteFile(path + File.separator + files[i].getName());
                } else {
                    delPath(path + File.separator + files[i].getName());
                }
            }

            // Only the result of removing the directory itself is returned.
            return ftpClient.removeDirectory(path);
        } catch (IOException e) {
            e.printStackTrace();
            if (ftpClient != null && ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException m) {
                    m.printStackTrace();

                }
            }
        }


        return false;
    }

    /**
     * Connects, logs in and lists the remote working directory.
     * clientType 0 keeps the client as ftpClient, any other value as downloadFtpClient.
     *
     * @return the listed entries, or null on failure
     */
    private List<DocumentInfo> loginSelf(
            FTPClient clientresponse,
            String connect_mode,
            String serverName,
            String port,
            String username,
            String password,
            String charset,
            String ftpmode,
            String anonymous,
            String remotePath,
            String ssl,
            String ftpsport,
            String trustmgr, int clientType) {
        // The settings are stored before connecting, so a later reconnect uses these values even
        // if this attempt fails.
        this._connectMode = connect_mode;
        this._serverName = serverName;
        this._port = port;
        this._username = username;
        this._password = password;
        this._charset = charset;
        this._ftpmode = ftpmode;
        this._anonymous = anonymous;
        this._remotePath = remotePath;
        this._ftpsport = ftpsport;
        this._ssl = ssl;
        this._trustmgr = trustmgr;
        List<DocumentInfo> remotePaths = new ArrayList<DocumentInfo>();
        // Only exactly "FTP" gives a plain client. Any other value, null included, builds an
        // FTPSClient with ssl as the protocol and ftpsport parsed as the implicit-mode flag:
        // "true" gives implicit mode, anything else explicit.
        if (CONNECT_MODE_FTP.equals(connect_mode)) {


            // The passed-in client is replaced here, so every call opens a fresh connection; a
            // trustmgr value other than the three checked keeps the library default.
            clientresponse = new FTPClient();
        } else {
            boolean implicitMode = Boolean.parseBoolean(ftpsport);
            clientresponse = new FTPSClient(ssl, implicitMode);
            if ("all".equals(trustmgr)) {
                ((FTPSClient) clientresponse).setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
            } else if ("valid".equals(trustmgr)) {
                ((FTPSClient) clientresponse).setTrustManager(TrustManagerUtils.getValidateServerCertificateTrustManager());
            } else if ("none".equals(trustmgr)) {
                ((FTPSClient) clientresponse).setTrustManager(null);
            }
        }



        try {
            clientresponse.setParserFactory(new DefaultFTPFileEntryParserFactory());
            clientresponse.setControlEncoding(charset);
            // A non-numeric port throws NumberFormatException, which the catch below turns into a
            // null result.
            clientresponse.connect(serverName, Integer.valueOf(port));

            int status = clientresponse.getReplyCode();

            // Any reply outside the 2xx range ends the attempt.
            if (!FTPReply.isPositiveCompletion(status)) {
                clientresponse.disconnect();
                return null;
            }
            boolean loggedIn = false;
            // A null or empty username logs in with anonymous credentials.
            if (!TextUtils.isEmpty(username)) {

                loggedIn = clientresponse.login(username, password);
            } else {

                loggedIn = clientresponse.login("anonymous", "anonymous");
            }

            if (!loggedIn) {

                Log.d("MMMMMMMMMMMMMMMM", " return   :Login Fail " + loggedIn);
                clientresponse.disconnect();
                return null;

            }
            // Binary type makes transfers copy bytes unchanged.
            clientresponse.setFileType(FTP.BINARY_FILE_TYPE);


            // Passive mode is entered only for exactly "PASSIVE"; otherwise the client stays in
            // its default active mode.
            if (!TextUtils.isEmpty(ftpmode) && FTP_MODE_PASSIVE.equals(ftpmode)) {
                clientresponse.enterLocalPassiveMode();
            }


            // An empty remotePath keeps the server's login directory, while a failed change of
            // directory aborts with null.
            if (!TextUtils.isEmpty(remotePath) && !clientresponse.changeWorkingDirectory(remotePath)) {
                clientresponse.disconnect();
                return null;
            }



            FTPFile[] files = clientresponse.listFiles();



            for (int i = 0; i < files.length; i++) {
                FTPFile file = files[i];
                DocumentInfo info = new DocumentInfo();
                info.displayName = file.getName();

                // A directory's size is its entry count, taken from a second listing by the name
                // relative to the working directory, so each directory costs one extra round trip.
                if (file.isDirectory()) {
                    FTPFile[] subfiles = clientresponse.listFiles(file.getName());
                    info.size = subfiles.length;


                } else {
                    info.size = file.getSize();
                }
                // Adds the raw offset of the timestamp's zone to epoch millis; in a UTC+8 zone
                // that adds 28,800,000 ms. Raw offsets leave out daylight saving.
                info.lastModified = file.getTimestamp().getTimeInMillis() + file.getTimestamp().getTimeZone().getRawOffset();

                // 0 marks a plain file; directories and any other entry type get 1.
                info.fileType = file.isFile() ? 0 : 1;
                // For example, server "host" and port "21" give "host:21".
                info.documentId = this._serverName + ":" + this._port;
                // The working directory, so every entry in this listing gets the same path.
                info.path = clientresponse.printWorkingDirectory();
                remotePaths.add(info);
            }
            // The client is stored only after the whole listing succeeded; an exception before
            // this point leaves the field as it was.
            if (clientType == 0) {

                this.ftpClient = clientresponse;
            } else {
                this.downloadFtpClient = clientresponse;
            }
        } catch (Exception e) {

            e.printStackTrace();
            if (clientresponse != null && clientresponse.isConnected()) {
                try {
                    clientresponse.disconnect();
                } catch (IOException m) {
                    m.printStackTrace();

                }
            }
            return null;
        }

        // A directory with no entries gives an empty list, which differs from the null returned on
        // failure.
        return remotePaths;
    }

    /**
     * The public entry point; it stores the new connection as ftpClient.
     */
    public List<DocumentInfo> login(
            String connect_mode,
            String serverName,
            String port,
            String username,
            String password,
            String charset,
            String ftpmode,
            String anonymous,
            String remotePath,
            String ssl,
            String ftpsport,
            String trustmgr) {

        return loginSelf(this.ftpClient, connect_mode, serverName, port, username, password, charset, ftpmode, anonymous, remotePath, ssl, ftpsport, trustmgr, 0);
    }

    /**
     * Returns the client as it is, which may be null or disconnected, with no reconnect.
     */
    public FTPClient currentFTPClient() {
        return this.ftpClient;
    }

    /**
     * @Summary list remote dir
     */
    public List<DocumentInfo> listSubDir(String dir) {

        // Callers get an empty list both for an empty directory and when no client could be made.
        List<DocumentInfo> remotePaths = new ArrayList<DocumentInfo>();

        if (this.ftpClient == null || !this.ftpClient.isConnected()) {
            login(_connectMode, _serverName, _port, _username, _password, _charset, _ftpmode, _anonymous, _remotePath, _ssl, _ftpsport, _trustmgr);

        }

        if (this.ftpClient == null) {
            return remotePaths;
        }
        try {
            Log.d("MMMMMMMMM", "listSubDir start :" + dir + "***********" + this.ftpClient);
            // Changing into dir first makes the relative per-directory listing and
            // printWorkingDirectory below resolve against dir.
            this.ftpClient.changeWorkingDirectory(dir);
            FTPFile[] files = this.ftpClient.listFiles(dir);





            for (int i = 0; i < files.length; i++) {
                FTPFile file = files[i];
                DocumentInfo info = new DocumentInfo();
                info.displayName = file.getName();

                if (file.isDirectory()) {
                    FTPFile[] subfiles = this.ftpClient.listFiles(file.getName());
                    info.size = subfiles.length;


                } else {
                    info.size = file.getSize();
                }
                info.lastModified = file.getTimestamp().getTimeInMillis() + file.getTimestamp().getTimeZone().getRawOffset();

                info.fileType = file.isFile() ? 0 : 1;
                info.documentId = this._serverName + ":" + this._port;
                info.path = this.ftpClient.printWorkingDirectory();
                this.ftpClient.pwd();
                remotePaths.add(info);
            }

            Log.d("MMMMMMMMM", "listSubDir end :" + this.ftpClient);
        } catch (IOException e) {
            e.printStackTrace();
            // On IOException the entries gathered so far are still returned after a tracker event
            // is sent and the client disconnects.
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_REMOTE_MANAGE_SERVER_ERROR);
            if (ftpClient != null && ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException m) {
                    m.printStackTrace();

                }
            }
        }

        return remotePaths;
    }

    /**
     * Delete a file from a FTP Server
     *
     * @param url of the file on the FTP Server
     * @return true if the file has been deleted
     */
    public boolean deleteFile
    (
            String url
    ) {
        if (this.ftpClient == null || !this.ftpClient.isConnected()) {
            login(_connectMode, _serverName, _port, _username, _password, _charset, _ftpmode, _anonymous, _remotePath, _ssl, _ftpsport, _trustmgr);

        }
        if (this.ftpClient == null) {
            return false;
        }
        boolean deleted = false;
        try {

            // False when the server refuses, and also after an IOException, which additionally
            // disconnects.
            deleted = this.ftpClient.deleteFile(url);

        } catch (IOException e) {
            e.printStackTrace();
            if (ftpClient != null && ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException m) {
                    e.printStackTrace();

                }
            }
        }


        return deleted;
    }

    /**
     * Delete a directory and its content from a FTP Server
     *
     * @param url of the directory on the FTP Server
     * @return true if the directory has been deleted
     */
    public boolean deleteDir
    (
            String url
    ) {
        // delPath repeats this connection check itself.
        if (this.ftpClient == null || !this.ftpClient.isConnected()) {
            login(_connectMode, _serverName, _port, _username, _password, _charset, _ftpmode, _anonymous, _remotePath, _ssl, _ftpsport, _trustmgr);

        }
        return rmRFFile(url);
    }

    public boolean rmRFFile(String fileName) {
        return delPath(fileName);
    }

    /**
     * Rename file from a FTP Server
     *
     * @param oldUrl of the file on the FTP Server
     * @param newUrl of the file on the FTP Server
     * @return true if the file has been renamed
     */
    public boolean rename
    (
            String oldUrl, String newUrl
    ) {
        if (this.ftpClient == null || !this.ftpClient.isConnected()) {
            login(_connectMode, _serverName, _port, _username, _password, _charset, _ftpmode, _anonymous, _remotePath, _ssl, _ftpsport, _trustmgr);
        }

        if (this.ftpClient == null) {
            return false;
        }
        boolean renamed = false;
        try {

            renamed = this.ftpClient.rename(oldUrl, newUrl);

        } catch (IOException e) {
            e.printStackTrace();
            if (ftpClient != null && ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException m) {
                    e.printStackTrace();

                }
            }
        }

        return renamed;
    }

    /**
     * Create a new directory inside a FTP Server
     *
     * @param dir of the directory on the FTP Server
     * @return true if the directory has been created
     */
    public boolean mkDir
    (
            String dir
    ) {
        if (this.ftpClient == null || !this.ftpClient.isConnected()) {
            login(_connectMode, _serverName, _port, _username, _password, _charset, _ftpmode, _anonymous, _remotePath, _ssl, _ftpsport, _trustmgr);

        }
        if (this.ftpClient == null) {
            return false;
        }
        boolean created = false;
        try {
            // Unlike the other operations, any Exception is caught here, not just IOException.
            created = this.ftpClient.makeDirectory(dir);

        } catch (Exception e) {
            e.printStackTrace();
            if (ftpClient != null && ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();

                } catch (IOException m) {
                    m.printStackTrace();

                }

            }
        }

        return created;
    }

    /**
     * upload file
     */
    public boolean uploadFile(String remotePath, String fileName, InputStream data) {
        if (this.ftpClient == null || !this.ftpClient.isConnected()) {
            login(_connectMode, _serverName, _port, _username, _password, _charset, _ftpmode, _anonymous, _remotePath, _ssl, _ftpsport, _trustmgr);

        }
        if (this.ftpClient == null) {
            return false;
        }
        boolean uploaded = false;
        try {
            this.ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            // Any mode other than "PASSIVE" forces active mode again for each upload.
            if (!FTP_MODE_PASSIVE.equals(_ftpmode)) {
                this.ftpClient.enterLocalActiveMode();
            }
            // fileName is stored relative to remotePath, and the result of changing directory is
            // not checked.
            this.ftpClient.changeWorkingDirectory(remotePath);
            // The expected size comes from data.available(), the bytes readable without blocking
            // at this moment.
            TransferSize size = new TransferSize(BigDecimal.valueOf(data.available()));
            if (transSize != null) {
                // For example, remotePath "/up" and fileName "a.txt" give "upload_file_/up/a.txt",
                // so getTransferSize must be called with "/up/a.txt" and type 0.
                transSize.put("upload_file_" + remotePath + File.separator + fileName, size);
            }
            // The listener is replaced on the shared client for each transfer.
            this.ftpClient.setCopyStreamListener(size);
            uploaded = this.ftpClient.storeFile(fileName, data);
        } catch (IOException e) {
            e.printStackTrace();
            if (ftpClient != null && ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();

                } catch (IOException m) {
                    e.printStackTrace();

                }

            }
        }

        return uploaded;

    }

    /**
     * Download a file from a FTP Server. One transfer at a time uses the download connection.
     */
    public synchronized boolean downFile(String file, OutputStream out) {
        Log.d("MMMMMMMMMMMMMMMM", "enter into  download file");
        // Only downFile is synchronized, on the singleton, so downloads run one at a time but
        // don't block operations on ftpClient. Reconnecting with clientType 1 stores the new
        // client in downloadFtpClient.
        if (this.downloadFtpClient == null || !this.downloadFtpClient.isConnected()) {
            Log.d("MMMMMMMMMMMMMMMM", "enter into reconnnection");
            loginSelf(this.downloadFtpClient, _connectMode, _serverName, _port, _username, _password, _charset, _ftpmode, _anonymous, _remotePath, _ssl, _ftpsport, _trustmgr, 1);

        }

        if (this.downloadFtpClient == null) {
            return false;
        }
        Log.d("MMMMMMMMM", "download start :" + this.downloadFtpClient);
        boolean downloaded = false;
        try {
            // The listing supplies the expected size from its first entry; an empty listing
            // returns false without a transfer.
            FTPFile[] ftpFiles = this.downloadFtpClient.listFiles(file);
            if (ftpFiles.length > 0) {
                FTPFile ftpFile = ftpFiles[0];
                long remoteFileSize = ftpFile.getSize();
                TransferSize size = new TransferSize(BigDecimal.valueOf(remoteFileSize));
                if (transSize != null) {

                    transSize.put("down_file_" + file, size);
                    Log.d("MMMMMMMMMMMMM", "put  down_file_" + file);
                }

                this.downloadFtpClient.setCopyStreamListener(size);
                // Bytes are written to out, which the caller supplies.
                downloaded = this.downloadFtpClient.retrieveFile(file, out);
            } else {
                downloaded = false;
            }


            Log.d("MMMMMMMMM", "download end :" + this.downloadFtpClient);

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("MMMMMMMMM", "download exception" + e.getLocalizedMessage());
            if (downloadFtpClient != null && downloadFtpClient.isConnected()) {
                try {
                    downloadFtpClient.disconnect();

                } catch (IOException m) {
                    e.printStackTrace();

                }
            }

        }

        return downloaded;

    }

    public boolean isDownloadClientConnected() {
        return this.downloadFtpClient != null && this.downloadFtpClient.isConnected();
    }

    /**
     * Type 0 reads the upload entry and any other type the download entry; a name with no entry
     * gives 0.
     */
    public int getTransferSize(String name, int type) {
        int progress = 0;
        Log.d("MMMMMMMMMMMMMMMMM", "   containsKey :" + transSize.containsKey("down_file_" + name) + "   key :down_file_" + name + "progress:" + (transSize.containsKey("down_file_" + name) ? transSize.get("down_file_" + name).getTransCount() : 0));
        if (type == 0) {
            if (transSize.containsKey("upload_file_" + name)) {
                progress = transSize.get("upload_file_" + name).getTransCount();
            }
        } else {
            if (transSize.containsKey("down_file_" + name)) {
                progress = transSize.get("down_file_" + name).getTransCount();
            }
        }
        return progress;
    }

    /**
     * @Summary disconnect
     */
    public void disconnect
    () {
        // Only the download connection is closed, and ftpClient is left as it is. Every progress
        // entry, uploads included, is cleared, but an exception while disconnecting skips the
        // clear.
        try {
            Log.d("MMMMMMMMM", "disconnect end************************************* :");
            if (downloadFtpClient != null) {
                downloadFtpClient.disconnect();
            }

            if (transSize != null) {
                transSize.clear();
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Commons Net calls this listener during a copy; it keeps the expected size and the running
     * byte count.
     */
    private class TransferSize implements CopyStreamListener {

        private BigDecimal fileSzie = BigDecimal.valueOf(0);
        private BigDecimal transSize = BigDecimal.valueOf(0);

        public TransferSize(BigDecimal remoteFileSize) {
            this.fileSzie = remoteFileSize;
        }

        @Override
        public void bytesTransferred(CopyStreamEvent event) {
        }

        /**
         * Progress is tracked only through this overload, which gets the cumulative byte count.
         */
        @Override
        public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
            transSize = BigDecimal.valueOf(totalBytesTransferred);
        }

        public Integer getTransCount() {
            // Percent is transferred×100/size, rounded half-up to one decimal, then truncated by
            // intValue. For example, 2 of 3 bytes gives 66.7, which becomes 66. A zero size or
            // count gives 0, which also avoids dividing by zero.
            return fileSzie.compareTo(BigDecimal.ZERO) > 0 && transSize.compareTo(BigDecimal.ZERO) > 0 ? transSize.multiply(BigDecimal.valueOf(100)).divide(fileSzie, 1, BigDecimal.ROUND_HALF_UP).intValue() : 0;
        }


    }


}
