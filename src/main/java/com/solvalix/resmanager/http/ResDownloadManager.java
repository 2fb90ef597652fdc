/*
 * Runs a queue of ResImageDownloader jobs one at a time and records each finished image in
 * ResDBService. startDownloadList resets the index and starts the first job, registering the
 * manager as each downloader's OneByOneDownloadInterface so that oneDownloadCompleted and
 * oneDownloadFailed can advance currentDLIndex and start the next job. Once the index passes the
 * end, downloading turns false, the progress dialog closes, failures are reported and the optional
 * outer listener gets allDownloadCompleted. setmContext must be called before a run, because
 * dialogs, strings and database access use mContext.
 */
package com.solvalix.resmanager.http;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.BaseAdapter;

import com.solvalix.common.service.BaseFileService;
import com.solvalix.common.util.SHInterfaceUtility;
import com.solvalix.resmanager.activity.ResBrowserActivity;
import com.solvalix.resmanager.bean.ResImageBean;
import com.solvalix.resmanager.constant.Define;
import com.solvalix.resmanager.db.ResDBService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

public class ResDownloadManager implements OneByOneDownloadInterface {

    /**
     * volatile lets the double-checked getInstance publish a fully built object. The constructor
     * is public, so separate instances can still be made.
     */
    private static volatile ResDownloadManager instance = null;
    private static Object             lock     = new Object();
    private Context                   mContext;
    private List<ResImageDownloader>  downloadList;
    public BaseAdapter                processingAdapter;
    private OneByOneDownloadInterface oneByOneDownloadInterface;
    private ProgressDialog            progressDialog;

    /**
     * True while a sequential run is active. It is cleared when the index passes the end or the
     * dialog's cancel button is pressed.
     */
    private boolean                   downloading;
    /**
     * Index in downloadList of the job in progress; completion also turns it into the dialog's
     * progress value.
     */
    private int                       currentDLIndex;

    /**
     * Collects failures during a run, and is cleared once their count has been shown.
     */
    private List<ResImageDownloader>  downloadFailedList;

    public static final ResDownloadManager getInstance() {
        if (instance != null)
            return instance;

        synchronized (lock) {
            if (instance != null)
                return instance;

            instance = new ResDownloadManager();
        }

        return instance;
    }

    public ResDownloadManager() {
        super();
        processingAdapter = null;
        downloading = false;
        currentDLIndex = 0;
        downloadList = new ArrayList<ResImageDownloader>();
        downloadFailedList = new ArrayList<ResImageDownloader>();
    }

    public List<ResImageDownloader> getDownloadList() {
        return downloadList;
    }

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Skips a job whose resource id is already queued, so the first one added is kept. A null
     * resource id on a queued job throws NullPointerException in equals.
     */
    public void addDownload(ResImageDownloader dl) {
        // skip resources that are already queued
        boolean exist = false;
        for (ResImageDownloader down : downloadList) {
            if (down.get_image().getResId()
                    .equals(dl.get_image().getResId())) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            downloadList.add(dl);
        }
    }

    /**
     * Starts the job directly, outside the sequential run, without changing currentDLIndex or
     * downloading. For a queued duplicate, the already queued downloader is restarted and dl is
     * dropped.
     */
    public void addDownloadAndStart(ResImageDownloader dl) throws IOException {
        // an already queued resource is restarted instead of added again
        boolean exist = false;
        for (ResImageDownloader down : downloadList) {
            if (down.get_image().getResId()
                    .equals(dl.get_image().getResId())) {
                exist = true;
                down.start();
                break;
            }
        }
        if (!exist) {
            downloadList.add(dl);
            dl.start();
        }
    }

    public int getDownloadListCount() {
        return downloadList.size();
    }

    /**
     * Returns null for an index at or past the end; a negative index throws from List.get.
     */
    public ResImageDownloader getDownloaderAtIndex(int position) {
        ResImageDownloader downloader = null;
        if (position < downloadList.size()) {
            downloader = downloadList.get(position);
        }
        return downloader;
    }

    public List<ResImageBean> getDownloadedResList(Define.ResType type,
            Context ctx) throws IOException {
        ResDBService db = ResDBService.getInstance(ctx);
        return db.getDownloadedResList(type);
    }

    public void deleteRes(ResImageBean res, Context ctx) {
        ResDBService db = ResDBService.getInstance(ctx);
        try {
            db.deleteResImage(res);
            BaseFileService.deleteItem(res.resPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<ResImageBean> getUnDownloadResList(Context ctx)
            throws IOException {
        ResDBService db = ResDBService.getInstance(ctx);
        return db.getUnDownloadResList();
    }

    /**
     * Loops over a copy so that removing finished jobs from downloadList does not shift the
     * indices being visited.
     */
    public void removeDownloadedRes() {
        List<ResImageDownloader> clonedDownloadList = new ArrayList<ResImageDownloader>();
        clonedDownloadList.addAll(downloadList);
        for (int i = 0; i < clonedDownloadList.size(); i++) {
            ResImageDownloader downloader = clonedDownloadList.get(i);
            if (downloader.is_completed()) {
                downloadList.remove(downloader);
            }
        }
        clonedDownloadList.clear();
    }

    public void clearDownloadList() {
        downloadList.clear();
    }

    /**
     * Removes finished jobs first, so index 0 is the first pending job and the maximum counts only
     * pending ones; for example, 5 queued with 2 completed gives a maximum of 3. Cancel clears the
     * list and the downloading flag, so the callback of the job already running takes the
     * finishing branch instead of advancing.
     */
    public void startDownloadList(ProgressDialog progressDialog,
            final ResBrowserActivity activity) {
        this.progressDialog = progressDialog;
        removeDownloadedRes();
        if (progressDialog != null) {
            progressDialog.setProgress(0);
            progressDialog.setMax(getDownloadListCount());
            progressDialog.setButton(mContext.getText(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            downloading = false;
                            ResDownloadManager.this.getDownloadList().clear();
                            activity.refreshData();
                        }
                    });
            progressDialog.show();
        }
        downloading = true;
        currentDLIndex = 0;
        doDownload(currentDLIndex);
    }

    /**
     * Ends the run once the index reaches the list size. If start throws, the failure is routed to
     * oneDownloadFailed, which advances again, so consecutive failures recurse one frame each.
     */
    private void doDownload(int index) {
        if (index >= getDownloadListCount()) {
            downloading = false;
            return;
        }
        ResImageDownloader downloader = getDownloaderAtIndex(index);
        if (downloader != null && !downloader.is_completed()) {
            try {
                downloader.setOneByOneDownloadInterface(this);
                downloader.start();
            } catch (IOException e) {
                e.printStackTrace();
                oneDownloadFailed(downloader);
            }
        }
    }

    /**
     * Saves the image first; if the insert fails, the job is treated as failed. Completing index 0
     * sets progress 1 and starts index 1. When the last job (index n-1) completes, doDownload sees
     * index n and clears downloading, so the finishing block below runs in the same call.
     */
    @Override
    public void oneDownloadCompleted(ResImageDownloader downloader) {
        ResDBService db = ResDBService.getInstance(mContext);
        try {
            db.insertResImage(downloader.get_image());
        } catch (IOException e) {
            e.printStackTrace();
            oneDownloadFailed(downloader);
            return;
        }
        if (progressDialog != null) {
            progressDialog.setProgress(currentDLIndex + 1);
        }
        if (downloading) {
            currentDLIndex += 1;
            doDownload(currentDLIndex);
        }
        // The outer listener hears about a completion only here, meaning for the last job or
        // outside a run, and then receives allDownloadCompleted.
        if (!downloading) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (downloadFailedList.size() > 0) {
                SHInterfaceUtility.showMessage(mContext, String.format(
                        mContext.getString(R.string.has_some_download_faid),
                        downloadFailedList.size()));
                downloadFailedList.clear();
            }
            if (oneByOneDownloadInterface != null) {
                oneByOneDownloadInterface.oneDownloadCompleted(downloader);
                if (!downloading) {
                    oneByOneDownloadInterface.allDownloadCompleted();
                }
            }
        }
    }

    @Override
    public void oneDownloadFailed(ResImageDownloader downloader) {
        downloadFailedList.add(downloader);
        if (downloading) {
            currentDLIndex += 1;
            doDownload(currentDLIndex);
        }
        if (oneByOneDownloadInterface != null) {
            oneByOneDownloadInterface.oneDownloadFailed(downloader);
        }
        if (!downloading) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (downloadFailedList.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.warning);
                builder.setMessage(String.format(
                        mContext.getString(R.string.has_some_download_faid),
                        downloadFailedList.size()));
                builder.setPositiveButton(mContext.getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                clearDownloadList();
                                if (oneByOneDownloadInterface != null) {
                                    oneByOneDownloadInterface.allDownloadCompleted();
                                }
                            }
                        });
                builder.show();
                downloadFailedList.clear();
            }
        }
    }

    /**
     * Only relays to the outer listener, if one is set.
     */
    @Override
    public void allDownloadCompleted() {
        if (oneByOneDownloadInterface != null) {
            oneByOneDownloadInterface.allDownloadCompleted();
        }
    }

    public OneByOneDownloadInterface getOneByOneDownloadInterface() {
        return oneByOneDownloadInterface;
    }

    public void setOneByOneDownloadInterface(
            OneByOneDownloadInterface oneByOneDownloadInterface) {
        this.oneByOneDownloadInterface = oneByOneDownloadInterface;
    }
}
