/*
 * Keeps the host's list of connected iPhones and iPads in step with what an external command-line
 * tool reports, and installs, checks and uninstalls apps on those devices through the same tool.
 * Each tool call is a JSON request string built with buildItem and buildKey and passed to
 * executeMDB, and Gson parses the JSON text that comes back. listeningDeviceList starts a
 * background job that polls getDeviceList, while isAppExists and installApplication send
 * app-specific requests. The fields isExist, isDelete, isReRun, mobileTarget and listener come
 * from the parent class, so these methods change state that other code reads.
 */
package com.prirovio.launcher.core.iphone;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovio.core.Platform;
import com.prirovio.core.utils.FileUtil;
import com.prirovio.core.utils.PlatformUtil;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.launcher.core.DefaultMobileManager;
import com.prirovio.launcher.core.LauncherCore;
import com.prirovio.launcher.core.exception.OperateException;
import com.prirovio.launcher.core.internal.Apps;
import com.prirovio.launcher.core.internal.Mobile;
import com.prirovio.launcher.tools.LauncherTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class OS11HigherLauncher extends IOS13HigherLauncher {

    /**
     * Starts a hidden system job that compares the tool's device list with LauncherCore's list.
     * Devices that vanished are removed and reported as disconnected, and new ones are added and
     * reported as connected. The job reschedules itself at the end of each run, so polling repeats
     * until it is cancelled.
     */
    @Override
    public void listeningDeviceList() {
        Job mJob = new Job("iPhone device") {

            @Override
            protected IStatus run(IProgressMonitor AMonitor) {
                // A cancelled job returns before it reaches schedule(), which is the only way the
                // polling loop stops.
                if (AMonitor.isCanceled())
                    return Status.CANCEL_STATUS;
                try {
                    List<Mobile> mMachineList = new ArrayList<Mobile>();
                    // getDeviceList returns null rather than an empty list when no device is
                    // found, so mMachineList stays empty and every IPHONE or IPAD entry in
                    // LauncherCore is then treated as gone.
                    if (getDeviceList() != null) {
                        mMachineList.addAll(getDeviceList());
                    }
                    List<Mobile> mCurrentList = LauncherCore.getMobileList();
                    for (Mobile m : mCurrentList) {
                        // Membership is decided by Mobile's equals; only IPHONE and IPAD entries
                        // are compared, so entries for other platforms are never removed here.
                        if ((m.getPlatform() == Platform.IPHONE || m.getPlatform() == Platform.IPAD) && !mMachineList.contains(m)) {
                            LauncherCore.removeMobile(m.getUuid(), m.getPlatform());

                            // Clearing the target when its device is removed keeps later calls
                            // from acting on a device that is no longer attached.
                            if (mobileTarget != null && m.getUuid().equals(mobileTarget.getUuid())) {
                                mobileTarget = null;
                            }
                            if (listener != null) {
                                listener.disConnected(m);
                            }

                            String mMessage = m.getName() + Messages.IPhoneLauncher_Existed_PC;
                            LauncherTools.showStatusLine(mMessage);
                        }
                    }
                    // The list is read again after the removals, so the add pass compares against
                    // the updated state.
                    mCurrentList = LauncherCore.getMobileList();
                    for (Mobile m : mMachineList) {
                        // getDeviceList tags every device as IPHONE, so its entries always pass
                        // the platform test. A device that is already listed is skipped, which
                        // keeps repeated polls from firing connected twice.
                        if ((m.getPlatform() == Platform.IPHONE || m.getPlatform() == Platform.IPAD) && !mCurrentList.contains(m)) {
                            LauncherCore.addMobile(m);

                            String mMessage = m.getName() + Messages.IPhoneLauncher_Connected_PC;
                            LauncherTools.showStatusLine(mMessage);
                            if (listener != null) {
                                listener.connected(m);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This is reached after a success and after a printed exception alike, so one
                // failed poll does not end the loop.
                schedule();
                return Status.OK_STATUS;
            }
        };
        mJob.setUser(false);
        mJob.setSystem(true);
        mJob.schedule();
    }

    /**
     * Reports true only when the tool's details for the bundle id carry a version equal to
     * app.getBaseVersion(). isExist and isDelete are reset first, so no value from an earlier call
     * is returned. An empty reply leads to an uninstall attempt whose failure is only printed, and
     * false is returned.
     */
    @Override
    public boolean isAppExists(Apps app) throws OperateException {

        isDelete = false;
        isExist = false;
        String mAppInfo = getAppInfo(app.getId());

        // Removing CR and LF makes a reply such as "\r\n" count as empty, which sends it to the
        // uninstall branch.
        mAppInfo = mAppInfo.replaceAll("\r|\n", "");
        if (!mAppInfo.equals("")) {

            JsonParser mParser = new JsonParser();
            JsonObject mObject = mParser.parse(mAppInfo).getAsJsonObject();

            String mVersion = mObject.get("version").getAsString();

            // The match is exact string equality: a reported "1.2.0" against a base version
            // "1.2.0" sets isExist, while "1.2.1" leaves it false.
            if (mVersion.equals(app.getBaseVersion())) {
                isExist = true;
            }
        } else {
            try {
                unInstallPackage(app.getId());
            } catch (OperateException e) {
                printlnToConsole(e.getMessage(), e);
            }
        }
        return isExist;
    }

    /**
     * Sends a getAppInfo request with the bundle id nested in a params object and returns the
     * tool's raw reply text for isAppExists to parse.
     */
    public String getAppInfo(String ABundleIdentifier) throws OperateException {
        StringBuilder mStr = new StringBuilder();
        mStr.append("{");
        mStr.append(buildItem("method", "getAppInfo") + ",");
        mStr.append(buildKey("params"));
        mStr.append("{");
        mStr.append(buildItem("appBundleId", ABundleIdentifier));
        mStr.append("}");
        mStr.append("}");

        return executeMDB(mStr.toString());
    }

    /**
     * Turns each element of the tool's JSON array into a Mobile with udid as uuid, deviceName,
     * version and the IPHONE platform. An empty reply and an empty array both give null.
     */
    public List<Mobile> getDeviceList() throws OperateException {
        List<Mobile> mDeviceList = new ArrayList<Mobile>();
        StringBuilder mStr = new StringBuilder();
        mStr.append("{");
        mStr.append(buildItem("method", "getDeviceList"));
        mStr.append("}");

        String mContent = executeMDB(mStr.toString());

        // A non-empty reply must be an array of objects that each have udid, deviceName and
        // version; any other shape throws, either from Gson or from getAsString on a missing
        // member.
        if (!mContent.isEmpty()) {
            JsonParser mParse = new JsonParser();
            JsonArray mArray = mParse.parse(mContent).getAsJsonArray();
            for (int i = 0; i < mArray.size(); i++) {
                JsonObject mObject = mArray.get(i).getAsJsonObject();
                String mUdid = mObject.get("udid").getAsString();
                String mDeviceName = mObject.get("deviceName").getAsString();
                String mVersion = mObject.get("version").getAsString();

                Mobile mMobile = new Mobile(mDeviceName, "");
                mMobile.setUuid(mUdid);
                mMobile.setVersion(mVersion);
                mMobile.setPlatform(Platform.IPHONE);

                mDeviceList.add(mMobile);
            }
        }
        if (mDeviceList.size() > 0) {
            return mDeviceList;
        }
        return null;
    }

    /**
     * Installs the package at app.getBasePath() through an installApp request. A blank or missing
     * path throws an OperateException whose text depends on DefaultMobileManager.isCustom(). When
     * the inherited pattern matches the path, the package is first copied to another folder and
     * the copy's path is sent instead.
     */
    @Override
    public void installApplication(Apps app) throws OperateException {
        File tmpFile = null;
        String mPath = app.getBasePath();
        File ipaPath = new File(mPath);
        if (StringUtil.isBlank(mPath) || !ipaPath.exists()) {
            if (DefaultMobileManager.isCustom()) {
                throw new OperateException(
                        "安装自定义基座App失败，失败原因：基座App丢失，请重新制作自定义基座");
            } else {
                throw new OperateException(
                        "安装HBuilder基座App失败，失败原因：基座App丢失，请重新从官网下载新的HBuilder");
            }
        }
        // The copy goes to the folder holding the ComSpec executable on Windows XP, to a subfolder
        // of ProgramData on other Windows versions, and elsewhere to a folder under java.io.tmpdir
        // that is deleted and recreated on each install. If no folder name can be formed, newPath
        // stays blank and the original path is sent.
        if (pattern.matcher(mPath).find()) {
            String newPath = "";
            if (PlatformUtil.isWindows()) {
                if (PlatformUtil.isWindowsXP()) {
                    newPath = System.getenv("ComSpec");
                    if (StringUtil.isNotBlank(newPath)) {
                        File tmp = new File(newPath);
                        if (tmp.exists() && tmp.isFile()) {
                            newPath = tmp.getParent();
                        }
                    }
                } else {
                    newPath = System.getenv("ProgramData");
                    if (StringUtil.isNotBlank(newPath)) {
                        newPath = newPath + File.separator + "HBuilder";
                    }
                }
            } else {
                File tempDir = new File(System.getProperty("java.io.tmpdir")
                        + "/.HBuilderX");
                if (tempDir.exists()) {
                    FileUtils.deleteQuietly(tempDir);
                }
                tempDir.mkdirs();
                newPath = tempDir.getAbsolutePath();
            }
            if (StringUtil.isNotBlank(newPath)) {
                tmpFile = new File(newPath);
                if (!tmpFile.exists() || !tmpFile.isDirectory()) {
                    tmpFile.mkdirs();
                }
                // The copy keeps the package's file name, and an older file with that name is
                // deleted first.
                tmpFile = new File(tmpFile, ipaPath.getName());
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                FileUtil.copyFile(ipaPath, tmpFile);
                mPath = tmpFile.getAbsolutePath();
            }
        }
        // Backslashes are turned into forward slashes before the path goes into the JSON text, so
        // C:\pkg\a.ipa becomes C:/pkg/a.ipa.
        mPath = mPath.replace("\\", "/");
        System.err.println(mPath);
        StringBuilder mStr = new StringBuilder();
        mStr.append("{");
        mStr.append(buildItem("method", "installApp") + ",");
        mStr.append(buildKey("params"));
        mStr.append("{");
        mStr.append(buildItem("file", mPath));
        mStr.append("}");
        mStr.append("}");

        // A failed install is retried once by calling this method again. The first failure sets
        // isReRun; a success clears it, and a failure on the retry clears it and rethrows.
        try {
            executeMDB(mStr.toString());
            isReRun = false;
        } catch (OperateException e) {
            if (isReRun) {
                isReRun = false;
                throw e;
            }
            isReRun = true;
            installApplication(app);
        }
    }

    /**
     * Sends an uninstallApp request for the given bundle id; in this code only isAppExists calls
     * it.
     */
    private void unInstallPackage(String ABundleIdentifier)
            throws OperateException {
        StringBuilder mStr = new StringBuilder();
        mStr.append("{");
        mStr.append(buildItem("method", "uninstallApp") + ",");
        mStr.append(buildKey("params"));
        mStr.append("{");
        mStr.append(buildItem("appBundleId", ABundleIdentifier));
        mStr.append("}");
        mStr.append("}");

        executeMDB(mStr.toString());
    }

    /**
     * Runs the tool in a hidden background job, passing a request file built from CMD and the
     * shared cancelToken. The job is stored in the m_OS11Job field, and each call overwrites it.
     * The job reports OK even when the tool fails or an exception is thrown.
     */
    public void ExecuteCMD(final String CMD) {
        m_OS11Job = new Job("执行命令") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                try {

                    File reqFile = getRequestFile(CMD);
                    String reqFilePath = reqFile.getAbsolutePath();
                    reqFilePath = reqFilePath.replace('\\', '/');
                    System.err.println(reqFilePath);
                    Process mProcess = Runtime.getRuntime().exec(
                            new String[]{getMdbFile(), "-req", reqFilePath,
                                    "-cancelToken", cancelToken});
                    // Standard error is read beside standard output, so neither pipe can fill and
                    // block the tool.
                    Future<String> mError = readLater(mProcess.getErrorStream());
                    BufferedReader mReader = new BufferedReader(
                            new InputStreamReader(mProcess.getInputStream()));
                    String mLine = null;
                    try {
                        // Standard output is read to the end and discarded before waitFor, so the
                        // tool cannot block on a full output pipe.
                        while ((mLine = mReader.readLine()) != null) {
                        }
                        int mResult = mProcess.waitFor();

                        // Standard error is shown only after a nonzero exit.
                        if (mResult != 0) {
                            String mErrorString = mError.get();
                            System.err.println("[MDB]" + mErrorString);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The output reader and the process's standard input are closed on every
                        // path, including after an exception.
                        mReader.close();
                        mProcess.getOutputStream().close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return Status.OK_STATUS;
            }
        };
        m_OS11Job.setUser(false);
        m_OS11Job.setSystem(true);
        m_OS11Job.schedule();
    }

}
