/*
 * Sends recorded GPS positions to a server from a background service. It first polls every 30
 * seconds on a main-thread handler until Token.txt exists in the Driver external folder. It then
 * posts the lines of GpsPosition.txt once, deletes that file and starts a java.util.Timer tick
 * every 5 minutes. Each tick checks connectivity: online, it reloads the API base URL and token,
 * posts GpsPosition.txt and then replays the GpsPositionOffline.txt backlog; offline, it appends
 * GpsPosition.txt to that backlog. Posts are asynchronous OkHttp multipart requests, and failed
 * backlog lines are appended back to the offline file from the callback threads.
 */
package eu.beltedex.globalfleet;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Started service that cannot be bound, since onBind returns null. Its two phases run in order:
 * the token poll (timerToken, shouldStopTimer), then the post timer (timer, shouldStopPost), which
 * only stopTimerToken starts.
 */
public class PostCoordinate extends Service {

    /**
     * Created together with the service object, so timerToken's delayed reruns are posted to the
     * main thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Holds the backlog lines of the latest readCoordinateOffline call only, because each call
     * clears it first.
     */
    List<String> linesList = new ArrayList<>();

    /**
     * Set once a token file is found; it makes a pending run of timerToken end the poll instead of
     * rescheduling itself.
     */
    private boolean shouldStopTimer = false;
    /**
     * Set only by stopTimerPost; a tick that still starts after that logs and does nothing.
     */
    private boolean shouldStopPost = false;
    /**
     * Replaced in timerPost. This first instance lets stopTimerPost cancel a timer even when
     * onDestroy comes before any token was found.
     */
    Timer timer = new Timer();

    /**
     * Token and API_URL hold file contents with readFile's trailing newline; Auth_Token is the
     * trimmed header value. The main thread writes them during the poll, and the Timer thread
     * writes them later.
     */
    private String Token, Auth_Token, API_URL;

    /**
     * Written by checkNetwork; only networkStatuses is read afterwards, by executePost.
     */
    private boolean networkStatuses;
    private NetworkInfo networkInfo;
    private ConnectivityManager connectivityManager;

    private Runnable timerToken = new Runnable() {
        @Override
        public void run() {
            if (!shouldStopTimer){
                // getToken only checks that Token.txt exists, so an empty token file still ends
                // the poll.
                if (getToken()){
                    // Fixes recorded while waiting for a token are sent once here; stopTimerToken
                    // then deletes GpsPosition.txt and starts the 5-minute cycle.
                    getURL_Api();
                    readCoordinate();
                    stopTimerToken();
                } else {
                    Log.e("POST", "NO TIENES TOKEN");
                }
                // Runs in both branches, also right after stopTimerToken removed the callbacks.
                // The found-token case therefore gets one more run 30 s later, which sees
                // shouldStopTimer and ends without reposting.
                handler.postDelayed(this, 30000);
            } else {
                Log.d("POST", "Token Encontrado");
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // The first check runs at once and synchronously in onCreate; later checks come from
        // handler.postDelayed.
        timerToken.run();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        Log.d("POST", "Servicio Post Coordenadas ejecutandose");
        // START_STICKY asks the system to restart the service after it is killed; onCreate then
        // runs again and the token poll starts over.
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Token = null;
        // Ends the token poll. Cancelling the timer stops further 5-minute ticks, but a tick that
        // is already running still completes.
        handler.removeCallbacks(timerToken);
        stopTimerPost();
        // Removes the current-fix file through the deleteFile override below; the offline backlog
        // is kept.
        deleteFile("GpsPosition.txt");
        Log.e("POST", "Servicio POST destruido");
        stopSelf();
    }

    private void stopTimerToken(){
        Log.e("POST", "Deteniendo Runnable");
        // The flag, not removeCallbacks, ends the poll, because the caller reposts timerToken
        // after this method returns.
        shouldStopTimer = true;
        handler.removeCallbacks(timerToken);
        Log.e("POST", "ELIMINANDO TXT");
        // The file is deleted here, so later ticks only see positions written after this initial
        // send.
        deleteFile("GpsPosition.txt");
        Log.e("POST", "Activando Ciclo de 5 min");
        timerPost();
    }

    private void timerPost(){
        timer = new Timer();
        // Delay 0 gives a first post round at once on the Timer thread; the period 300000 ms
        // repeats it every 5 minutes.
        timer.schedule(new executePost(),0,300000);
    }

    private void stopTimerPost(){
        Log.e("POST", "Deteniendo Runnable Post");
        shouldStopPost = true;
        // cancel stops future ticks and purge drops the cancelled task from the queue;
        // shouldStopPost makes a tick that still runs do nothing.
        timer.cancel();
        timer.purge();
    }

    /**
     * One 5-minute round, run on the timer's own thread.
     */
    class executePost extends TimerTask {
        public void run() {
            if (!shouldStopPost){
                checkNetwork();
                if (networkStatuses){
                    // The URL and token are reread every round, so edits to API.txt or Token.txt
                    // apply from the next tick. A missing file leaves the previous value in place.
                    getURL_Api();
                    getToken();
                    // readCoordinate leaves GpsPosition.txt in place, so each round posts all of
                    // its current lines. Current fixes are enqueued before the backlog, but the
                    // asynchronous calls may reach the server in any order.
                    readCoordinate();
                    readCoordinateOffline();
                } else {
                    // Offline, nothing is sent. GpsPosition.txt is left unchanged, so each offline
                    // tick appends its full content to the backlog again.
                    saveCoordinateOffline();
                }
            } else {
                Log.d("POST", "Timer Post Detenido");
            }
        }
    }

    /**
     * Returns whether Token.txt exists. On true, Token becomes the whole file with a newline after
     * each line; a file holding abc gives abc plus a newline. When the file is missing, Token
     * keeps its old value.
     */
    private boolean getToken(){
        String fileName = "Token.txt";
        String folderName = "Driver";
        String filePath = getExternalFilesDir(folderName).getAbsolutePath() + File.separator + fileName;
        File file = new File(filePath);

        if (file.exists()) {
            String lines = readFile(filePath);
            Log.d("POST", "Token leido");
            Token = lines;
            return true;
        } else {
            Log.e("POST", "El Token no Existe");
            return false;
        }
    }

    /**
     * Same lookup for API.txt. Both callers ignore the result, so a missing file keeps the
     * previous API_URL, which starts as null.
     */
    private boolean getURL_Api(){
        String fileName = "API.txt";
        String folderName = "Driver";
        String filePath = getExternalFilesDir(folderName).getAbsolutePath() + File.separator + fileName;
        File file = new File(filePath);

        if (file.exists()) {
            String lines = readFile(filePath);
            Log.d("POST", "API_URL: " + lines);
            API_URL = lines;
            return true;
        } else {
            Log.e("POST", "La API_URL no Existe");
            return false;
        }
    }

    /**
     * Returns the lines, each followed by a newline. A missing file gives an empty string. If a
     * read fails partway, the lines read before the error are still returned.
     */
    private String readFile(String filePath){
        StringBuilder fileContent = new StringBuilder();
        try {
            File file = new File(filePath);
            if (file.exists()) {
                FileReader fileReader = new FileReader(file);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    fileContent.append(line).append("\n");
                }
                bufferedReader.close();
                fileReader.close();
            } else {
                Log.e("POST", "File not found: " + filePath);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("POST", "Error reading file: " + e.getMessage());
        }
        return fileContent.toString();
    }

    /**
     * Each line needs at least eight ';'-separated fields in the order
     * latitude;longitude;accuracy;altitude;heading;speed;timestamp;altitude_accuracy. A missing
     * file is only logged. A shorter line cannot be posted and is skipped.
     */
    public void readCoordinate(){
        String fileName = "GpsPosition.txt";
        String folderName = "Driver";
        String filePath = getExternalFilesDir(folderName).getAbsolutePath() + File.separator + fileName;
        try {
            File file = new File(filePath);
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            String line;

            while ((line = bufferedReader.readLine()) != null){
                String[] data = line.split(";");
                if (data.length < 8) continue;
                // offlineLine is null, so a failed post of a current fix is not queued. Such lines
                // reach the backlog only through saveCoordinateOffline while offline.
                postData(data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], null);
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("POST","El archivo no existe en la ubicación especificada");
        }
    }

    public void readCoordinateOffline(){
        String fileName = "GpsPositionOffline.txt";
        String folderName = "Driver";
        String filePath = getExternalFilesDir(folderName).getAbsolutePath() + File.separator + fileName;
        try {
            File file = new File(filePath);
            // A missing backlog file throws here, before the delete, so that tick neither posts
            // nor deletes anything.
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            String line;

            // Only the lines of the current offline file are sent
            linesList.clear();
            while ((line = bufferedReader.readLine()) != null){
                linesList.add(line);
            }
            bufferedReader.close();
            // The file is deleted before the lines are posted. postData queues each line whose post
            // fails in a new file.
            deleteFile("GpsPositionOffline.txt");
            Log.d("POST", "Linea => " + linesList);

            for (int i = 0; i < linesList.size(); i++) {
                Log.d("POST", "Linea => " + i + " => " + linesList.get(i));
                // String.split drops trailing empty fields, so "1;2;3;4;5;6;7;" gives 7 elements
                // and is skipped like any line with fewer than eight fields.
                String[] data = linesList.get(i).split(";");
                if (data.length < 8) continue;
                // The raw line is passed so the failure callbacks can append it unchanged to the
                // new backlog file.
                postData(data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], linesList.get(i));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("POST","El archivo no existe en la ubicación especificada");
        }
    }

    public void postData(String latitude, String longitude, String accuracy, String altitude, String heading, String speed, String timestamp, String altitude_accuracy, String offlineLine) {
        String url = API_URL + "driver-positions/store";

        OkHttpClient client = new OkHttpClient();

        // Without a token file the request is still sent, with the literal bearer value "nada".
        // trim removes the newline that readFile adds after each line.
        if (Token == null){
            Auth_Token = "nada";
        } else {
            Auth_Token = Token.trim();
        }

        // Field order differs from line order: altitude_accuracy, the eighth value of a line, is
        // sent right after altitude.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("latitude", latitude)
                .addFormDataPart("longitude", longitude)
                .addFormDataPart("accuracy", accuracy)
                .addFormDataPart("altitude", altitude)
                .addFormDataPart("altitude_accuracy", altitude_accuracy)
                .addFormDataPart("heading", heading)
                .addFormDataPart("speed", speed)
                .addFormDataPart("timestamp", timestamp)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + Auth_Token)
                .post(requestBody)
                .build();

        // The call is asynchronous. Its callbacks run on an OkHttp thread and log the outcome. A
        // failed post of a backlog line (offlineLine) queues that line again.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.e("POST", "Error en el Post");
                saveLineOffline(offlineLine);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it, which releases the connection.
                    String responseData = response.body().string();
                    Log.d("POST", responseData);
                } else {
                    String responseData = response.body().string();
                    Log.e("POST", "Error " + responseData);
                    // A non-2xx reply is handled like a network failure: a backlog line is queued
                    // again.
                    saveLineOffline(offlineLine);
                }
            }
        });
    }

    /**
     * Overrides Context.deleteFile, so every call in this service, onDestroy included, resolves
     * the name in the external Driver folder instead of internal storage. Returns true only when
     * the file existed and was removed.
     */
    @Override
    public boolean deleteFile(String fileName) {
        String folderName = "Driver";
        String filePath = getExternalFilesDir(folderName).getAbsolutePath() + File.separator + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            boolean deleted = file.delete();
            if (deleted) {
                Log.e("POST","Archivo eliminado exitosamente");
                return true;
            } else {
                Log.e("POST","Ocurrió un error al intentar eliminar el archivo");
                return false;
            }
        } else {
            Log.e("POST","El archivo no existe en la ubicación especificada");
            return false;
        }
    }

    private void checkNetwork(){
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network (null) counts as offline; a network that is still connecting counts as
        // online.
        networkStatuses = networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Appends a backlog line whose post failed to GpsPositionOffline.txt. null (the current fix)
     * is not queued.
     */
    private void saveLineOffline(String line){
        if (line == null) return;
        // FileWriter in append mode creates the file when needed. The first failure after
        // readCoordinateOffline deleted the backlog therefore starts a new backlog file.
        String filePath = getExternalFilesDir("Driver").getAbsolutePath() + File.separator + "GpsPositionOffline.txt";
        try {
            FileWriter writer = new FileWriter(filePath, true);
            writer.append(line + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every line of GpsPosition.txt to the end of GpsPositionOffline.txt without checking
     * its field count; readCoordinateOffline skips short lines later. A missing GpsPosition.txt is
     * only logged.
     */
    private void saveCoordinateOffline(){
        String fileName = "GpsPosition.txt";
        String folderName = "Driver";
        String filePath = getExternalFilesDir(folderName).getAbsolutePath() + File.separator + fileName;
        String offlineFileName = "GpsPositionOffline.txt";
        String offlineFolderName = "Driver";
        String offlineFilePath = getExternalFilesDir(offlineFolderName).getAbsolutePath() + File.separator + offlineFileName;
        try {
            File file = new File(filePath);
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line;
            while ((line = bufferedReader.readLine()) != null){
                // A writer is opened and closed for each line, so lines copied before a failure
                // are already on disk.
                FileWriter writer = new FileWriter(offlineFilePath, true);
                writer.append(line + "\n");
                writer.flush();
                writer.close();

                Log.d("Etiqueta", "Posicion Offline guardada");
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("POST","El archivo no existe en la ubicación especificada");
        }
    }

}
