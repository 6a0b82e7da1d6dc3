/*
 * Shows an update offer built from a remote config result, then downloads an APK with the system
 * DownloadManager and hands it to the Android package installer. Both show's Actualizar button and
 * installApk reach startApkInstallFlow, which checks the URL and the install-unknown-apps
 * permission and then enqueues the download. A poller and a completion broadcast race to finish
 * it, and an AtomicBoolean lets only the first continue to handleDownloadComplete and
 * openInstaller. For a forced update the cancel callback is held back on every path, and the
 * dialogs cannot be dismissed.
 */
package com.beldetor.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

final class UpdatePrompt {
    /**
     * Passed as the flags argument to registerReceiver, only on Tiramisu and later.
     */
    private static final int RECEIVER_NOT_EXPORTED_FLAG = 0x4;

    private UpdatePrompt() {
    }

    /**
     * onDone runs here only when the user puts the update off. When the user accepts, it goes on
     * as the cancel callback of the download flow, so it runs again only if that flow fails or is
     * cancelled.
     */
    static void show(Activity activity, RemoteConfigClient.Result result, Runnable onDone) {
        // With an empty updateMessage and a versionName of "2.1", the text is the default sentence
        // followed by a line "Version: 2.1".
        String message = result.updateMessage.length() > 0
                ? result.updateMessage
                : "Hay una nueva version disponible.";
        if (result.versionName.length() > 0) {
            message += "\nVersion: " + result.versionName;
        }

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Actualizar app")
                .setMessage(message)
                .setPositiveButton("Actualizar", (dialogInterface, which) -> startUpdateFlow(activity, result, onDone))
                .create();

        if (!result.forceUpdate) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Despues", (dialogInterface, which) -> {
                if (onDone != null) {
                    onDone.run();
                }
            });
            // Back or a touch outside puts the update off as Despues does.
            dialog.setOnCancelListener(dialogInterface -> {
                if (onDone != null) {
                    onDone.run();
                }
            });
        } else {
            // Back and outside touches are ignored and no Despues button exists, so Actualizar is
            // the only way out of the dialog.
            dialog.setCancelable(false);
        }

        dialog.show();
    }

    /**
     * Installs another app rather than updating this one. forceUpdate is false, so onCancel runs
     * on every failure, and packageName lets the flow detect when the install has finished.
     */
    static void installApk(
            Activity activity,
            String apkUrl,
            String label,
            String packageName,
            Runnable onInstalled,
            Runnable onCancel) {
        startApkInstallFlow(
                activity,
                apkUrl,
                false,
                "Aplicacion",
                "Descargando aplicacion",
                "Descargando instalador",
                "Instalando aplicacion",
                "Descargando aplicacion...",
                "Descargando aplicacion...",
                "app-" + System.currentTimeMillis(),
                packageName,
                onInstalled,
                onCancel,
                "No se pudo instalar",
                "No se pudo descargar la aplicacion. Revise que la URL sea directa y publica.",
                "Permiso para instalar",
                "Android necesita permiso para instalar aplicaciones. En la pantalla que se abre, habilita el permiso y vuelve para tocar Instalar otra vez."
        );
    }

    /**
     * Stores the accepted update in preferences only when it is optional. Passing null for the
     * expected package and for onInstalled means no install receiver is registered, so onDone is
     * only reached through failures.
     */
    private static void startUpdateFlow(Activity activity, RemoteConfigClient.Result result, Runnable onDone) {
        if (!result.forceUpdate) {
            RemoteConfigClient.rememberAcceptedUpdate(
                    activity.getSharedPreferences("lmz_iptv_config", Activity.MODE_PRIVATE),
                    result
            );
        }

        String versionName = result.versionName.length() > 0 ? result.versionName : "actualizacion";
        // The timestamp gives each attempt its own file. With versionCode 42 and
        // AppConfig.VERSION_CODE 40 the name is "lmz-update-42-" plus the current millis, and the
        // max stops it from using a code lower than the installed one.
        String fileName = "lmz-update-" + Math.max(result.versionCode, AppConfig.VERSION_CODE)
                + "-" + System.currentTimeMillis();
        startApkInstallFlow(
                activity,
                result.apkUrl,
                result.forceUpdate,
                "LIKE-Ibo2 " + versionName,
                "LIKE-Ibo2 " + versionName,
                "Descargando actualizacion de la app",
                "Actualizando app",
                "Descargando la nueva version...",
                "Descargando actualizacion...",
                fileName,
                null,
                null,
                onDone,
                "No se pudo actualizar",
                "No se pudo descargar la actualizacion. Revise que la URL sea directa y publica.",
                "Permiso para actualizar",
                "Android necesita permiso para instalar actualizaciones de esta app. En la pantalla que se abre, habilita el permiso y vuelve para tocar Actualizar otra vez."
        );
    }

    /**
     * Each message argument is shown at one stage: the notification, the progress dialog, the
     * toast, the error dialogs or the permission guide.
     */
    private static void startApkInstallFlow(
            Activity activity,
            String apkUrl,
            boolean forceUpdate,
            String label,
            String notificationTitle,
            String notificationDescription,
            String progressTitle,
            String progressMessage,
            String toastMessage,
            String fileName,
            String expectedPackageName,
            Runnable onInstalled,
            Runnable onCancel,
            String errorTitle,
            String errorMessage,
            String permissionTitle,
            String permissionMessage) {
        String url = apkUrl == null ? "" : apkUrl.trim();
        if (url.length() == 0) {
            showSimpleError(activity, errorTitle, "No hay una URL de descarga configurada.");
            runCancel(forceUpdate, onCancel);
            return;
        }

        // Without the unknown-sources permission on API 26 and later, the flow stops before
        // downloading. After granting it in Settings, the user has to start the action again. For
        // a forced update the guide gets no cancel callback, which makes it non-cancelable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            showInstallPermissionGuide(
                    activity,
                    permissionTitle,
                    permissionMessage,
                    forceUpdate ? null : onCancel
            );
            return;
        }

        try {
            DownloadManager manager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
            if (manager == null) {
                showSimpleError(activity, errorTitle, "No se pudo iniciar la descarga en este dispositivo.");
                runCancel(forceUpdate, onCancel);
                return;
            }

            Uri uri = Uri.parse(url);
            String apkName = fileName + ".apk";
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(notificationTitle);
            request.setDescription(notificationDescription);
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // The file is written to this app's own external Downloads directory under the
            // generated name.
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, apkName);

            long downloadId = manager.enqueue(request);
            ProgressDialog progress = new ProgressDialog(activity);
            progress.setTitle(progressTitle);
            progress.setMessage(progressMessage);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The bar stays indeterminate until the poller learns the total size.
            progress.setIndeterminate(true);
            progress.setMax(100);
            // Cancelling an optional download closes the dialog, which stops the poller. The
            // completion broadcast can still reach finishDownload and start the install later.
            progress.setCancelable(!forceUpdate);
            progress.show();

            // Binds to the main looper, so polling and dialog updates run on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            AtomicBoolean finished = new AtomicBoolean(false);
            // One-element arrays let finishDownload refer to the receiver and the poller, which
            // are created after the lambda.
            final BroadcastReceiver[] receiver = new BroadcastReceiver[1];
            final Runnable[] progressUpdater = new Runnable[1];
            // Runs once, whether completion is seen by polling or by the broadcast.
            final Runnable finishDownload = () -> {
                // Polling and the broadcast can both report completion, and compareAndSet lets
                // only the first caller go on.
                if (!finished.compareAndSet(false, true)) {
                    return;
                }
                if (progressUpdater[0] != null) {
                    handler.removeCallbacks(progressUpdater[0]);
                }
                if (receiver[0] != null) {
                    try {
                        // Unregistering an already removed receiver throws, and that exception is
                        // ignored.
                        activity.unregisterReceiver(receiver[0]);
                    } catch (Exception ignored) {
                    }
                }
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                handleDownloadComplete(
                        activity,
                        manager,
                        downloadId,
                        forceUpdate,
                        expectedPackageName,
                        onInstalled,
                        onCancel,
                        errorTitle
                );
            };

            progressUpdater[0] = createProgressUpdater(manager, downloadId, progress, handler, finishDownload);
            // The first poll runs right away, and later polls reschedule themselves.
            handler.post(progressUpdater[0]);

            receiver[0] = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Completion broadcasts arrive for every download in the system, so any other
                    // id is ignored. A missing extra gives -1.
                    long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                    if (completedId != downloadId) {
                        return;
                    }
                    finishDownload.run();
                }
            };
            registerReceiver(
                    activity,
                    receiver[0],
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            );
            Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            showSimpleError(activity, errorTitle, errorMessage);
            runCancel(forceUpdate, onCancel);
        }
    }

    /**
     * Re-queries the download every 500 ms until it succeeds or fails, or until the progress
     * dialog is no longer showing.
     */
    private static Runnable createProgressUpdater(
            DownloadManager manager,
            long downloadId,
            ProgressDialog progress,
            Handler handler,
            Runnable onComplete) {
        return new Runnable() {
            @Override
            public void run() {
                if (!progress.isShowing()) {
                    return;
                }

                // The filter returns at most the row for this download id.
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                Cursor cursor = null;
                try {
                    cursor = manager.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        int status = cursor.getInt(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                        );
                        int downloaded = cursor.getInt(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        );
                        int total = cursor.getInt(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        );
                        // An unknown size leaves the bar indeterminate. Otherwise, 3145728 bytes
                        // of 10485760 gives round(31.457...) = 31 percent.
                        if (total > 0) {
                            progress.setIndeterminate(false);
                            // The float multiplication keeps downloaded * 100 from overflowing an
                            // int on large files.
                            int percent = Math.round(downloaded * 100f / total);
                            progress.setProgress(Math.max(0, Math.min(100, percent)));
                        }
                        // A failed download ends too; handleDownloadComplete then reports it.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            if (onComplete != null) {
                                onComplete.run();
                            }
                            return;
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Reached only while the download is still pending, running or paused.
                handler.postDelayed(this, 500L);
            }
        };
    }

    /**
     * Reads the final state again, because the broadcast fires for failures too. A missing row, a
     * status other than success or a null file URI all lead to the same error dialog and
     * runCancel.
     */
    private static void handleDownloadComplete(
            Activity activity,
            DownloadManager manager,
            long downloadId,
            boolean forceUpdate,
            String expectedPackageName,
            Runnable onInstalled,
            Runnable onCancel,
            String errorTitle) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = manager.query(query);
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IllegalStateException("Descarga no encontrada");
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                throw new IllegalStateException("Descarga incompleta");
            }
            // Asks DownloadManager for a URI of the finished file, which is handed to the
            // installer.
            Uri uri = manager.getUriForDownloadedFile(downloadId);
            if (uri == null) {
                throw new IllegalStateException("APK no disponible");
            }
            openInstaller(activity, uri, expectedPackageName, onInstalled);
        } catch (Exception error) {
            showSimpleError(
                    activity,
                    errorTitle,
                    "No se pudo preparar la instalacion. Intente descargar otra vez."
            );
            runCancel(forceUpdate, onCancel);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Registers the install watcher before starting the installer activity, so the package
     * broadcast cannot arrive first. Both launch attempts failing is the only case that removes
     * the watcher here.
     */
    private static void openInstaller(
            Activity activity,
            Uri uri,
            String expectedPackageName,
            Runnable onInstalled) {
        BroadcastReceiver receiver = registerPackageInstallReceiver(
                activity,
                expectedPackageName,
                onInstalled
        );
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        install.setData(uri);
        // The read grant lets the installer open the downloaded file's URI.
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Asks the installer not to return a result. Success is detected through the package
        // broadcast.
        install.putExtra(Intent.EXTRA_RETURN_RESULT, false);
        try {
            activity.startActivity(install);
        } catch (ActivityNotFoundException ignored) {
            try {
                // A generic viewer for the APK MIME type, used when no activity handles
                // ACTION_INSTALL_PACKAGE.
                Intent fallback = new Intent(Intent.ACTION_VIEW);
                fallback.setDataAndType(uri, "application/vnd.android.package-archive");
                fallback.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(fallback);
            } catch (ActivityNotFoundException error) {
                unregisterPackageReceiver(activity, receiver);
                showSimpleError(
                        activity,
                        "No se pudo instalar",
                        "Este dispositivo no encontro el instalador de Android."
                );
            }
        }
    }

    private static BroadcastReceiver registerPackageInstallReceiver(
            Activity activity,
            String expectedPackageName,
            Runnable onInstalled) {
        // Returns null when there is nothing to watch, which is always the case for the
        // self-update flow. unregisterPackageReceiver accepts the null.
        if (TextUtils.isEmpty(expectedPackageName) || onInstalled == null) {
            return null;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Uri data = intent == null ? null : intent.getData();
                // Package broadcasts carry a "package:" URI, and its scheme-specific part is the
                // package name.
                String installedPackageName = data == null ? "" : data.getSchemeSpecificPart();
                if (!expectedPackageName.equals(installedPackageName)) {
                    return;
                }
                // Unregisters on the first match, so an added broadcast followed by a replaced one
                // calls onInstalled only once.
                unregisterPackageReceiver(activity, this);
                Toast.makeText(activity, "Aplicacion instalada", Toast.LENGTH_SHORT).show();
                onInstalled.run();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Without the package data scheme, the filter would not match the added and replaced
        // broadcasts, which carry package URIs.
        filter.addDataScheme("package");
        registerReceiver(activity, receiver, filter);
        return receiver;
    }

    /**
     * Tiramisu and later get the flags overload, while older releases use the two-argument call.
     */
    private static void registerReceiver(Activity activity, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED_FLAG);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    /**
     * Accepts null arguments and ignores the exception thrown when the receiver is already
     * unregistered.
     */
    private static void unregisterPackageReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity == null || receiver == null) {
            return;
        }
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * The positive button opens the settings screen and closes the guide without running a
     * callback. Without onCancel there is no Cancelar button, and back and outside touches do
     * nothing.
     */
    private static void showInstallPermissionGuide(
            Activity activity,
            String title,
            String message,
            Runnable onCancel) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Abrir permiso", (dialogInterface, which) -> {
                    try {
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())
                        ));
                    } catch (ActivityNotFoundException ignored) {
                        // Used when no activity handles the per-app unknown-sources screen.
                        activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    }
                })
                .create();
        if (onCancel != null) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancelar", (dialogInterface, which) -> onCancel.run());
        } else {
            dialog.setCancelable(false);
        }
        dialog.show();
    }

    private static void showSimpleError(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Forced updates never get the cancel callback, so the caller is not resumed after a failure.
     */
    private static void runCancel(boolean forceUpdate, Runnable onCancel) {
        if (!forceUpdate && onCancel != null) {
            onCancel.run();
        }
    }
}
