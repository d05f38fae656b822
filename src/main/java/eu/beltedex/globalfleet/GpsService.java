/*
 * Runs an Android foreground service that tracks GPS fixes, keeps the latest one in
 * GpsPosition.txt in the app's external Driver folder, and posts fixes as multipart forms to an
 * HTTP endpoint read from API.txt. onCreate builds the location callback and starts a 30-second
 * poll for Token.txt, and onStartCommand posts the notification and requests location updates.
 * When the token appears, the poll posts the stored fix, deletes it and starts a 5-minute cycle.
 * Each cycle either posts the current fix and the GpsPositionOffline.txt backlog or, with no
 * network, appends the current fix to that backlog. Token, API_URL, networkStatuses and the stop
 * flags are fields shared by the timer thread, the main looper and the OkHttp callbacks.
 */
package eu.beltedex.globalfleet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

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

public class GpsService extends Service {

    /**
     * Both are created in onCreate. The same callback instance must reach removeLocationUpdates in
     * stopTracking, or the updates are not removed.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;


    /**
     * Shared by startForeground and sendLocationNotification, so notify replaces the foreground
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * timerT runs the token poll built in timerToken and is cancelled once a token is found or the
     * service is destroyed.
     */
    Timer timerP,timerT, timerTS;

    /**
     * Token holds Token.txt as read by readFile, with a newline after each line, and postData
     * sends it trimmed as Auth_Token. API_URL is API.txt as read, and the post path is appended to
     * it directly.
     */
    private String Token, Auth_Token, API_URL;
    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;
    /**
     * Buffer for the backlog lines, cleared at the start of every readCoordinateOffline call so
     * earlier cycles' lines are not posted twice.
     */
    List<String> linesList= new ArrayList<>();

    /**
     * Set by stopTimerToken. Any executeToken run that still fires afterwards only logs.
     */
    private boolean shouldStopTimer = false;
    /**
     * When true, postCurrentPosition does no work but still lets the 5-minute chain reschedule
     * itself.
     */
    private boolean shouldStopPost = false;
    /**
     * Written by checkNetwork and read straight after each call to it.
     */
    private boolean networkStatuses;
    private Location location;
    private String dateTimeStamp;
    /**
     * Delay between post cycles in milliseconds: 300000 ms is 5 minutes.
     */
    private long intervalDuration  = 300000;
    /**
     * Cleared by stopTimerPost. The next executeIntervalPost call then schedules nothing, which
     * ends the chain.
     */
    private boolean isTimerRunning = true;



    @Override
    public void onCreate() {
        super.onCreate();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // getLastLocation is the most recent fix in the delivered batch.
                location = locationResult.getLastLocation();
                if (location != null) {
                    double latitud = location.getLatitude();
                    double longitud = location.getLongitude();
                    Log.d("GpsServicio2", "Latitud: " + latitud + ", Longitud: " + longitud);
                    Log.d("GpsServicio2", String.valueOf(location.getAccuracy()));

                    // getAccuracy is a radius in metres. A fix under 20 m refreshes the
                    // notification and overwrites GpsPosition.txt.
                    if (location.getAccuracy() < 20) {
                        Log.d("Etiqueta", "Ubicación GPS precisa");
                        sendLocationNotification(location);
                        sendLastLocation(location);


                    } else {
                        Log.d("Etiqueta", "Ubicación GPS no precisa");
                        // A less accurate fix is written only when there is no active network. For
                        // example, at 35 m while connected nothing is written, and the file keeps
                        // the previous accurate fix.
                        checkNetwork();
                        if (!networkStatuses) {
                            Log.d("Etiqueta", "Enviando ubicacion aun siendo no precisa");
                            sendLastLocation(location);
                        }
                    }
                }
            }
        };
        // The token poll starts when the service is created, before onStartCommand posts the
        // notification or requests locations.
        timerToken();
        Log.d("Etiqueta", "Servicio creado");
    }

    private void startForeground() {
        // On O and later a channel is required, so it is created before the notification is
        // posted. Below O, tracking starts with no foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "gps_service_channel";
            // IMPORTANCE_NONE keeps the channel's notifications from being shown, while the
            // service can still use it to run in the foreground.
            NotificationChannel channel = new NotificationChannel(channelId, "GPS Service Channel", NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle("fleetDriver")
                    .setContentText("Servicio de ubicación en ejecución.")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();

            startForeground(NOTIFICATION_ID, notification);
            Log.d("Etiqueta", "Servicio Iniciado");
            startTracking();
        }else {
            startTracking();
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, so each start repeats the channel, the notification and the
        // location request.
        startForeground();
        Log.d("Etiqueta", "Servicio en primer plano iniciado");
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // runs again and starts a fresh token poll.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // stopTracking also removes the notification and calls stopSelf. stopTimerPost makes the
        // next scheduled post cycle end the chain, and cancelling timerT ends the token poll.
        super.onDestroy();
        // stopTracking also removes the notification and calls stopSelf. stopTimerPost makes the
        // next scheduled post cycle end the chain, and cancelling timerT ends the token poll.
        stopTracking();
        timerT.cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "gps_service_channel";
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.deleteNotificationChannel(channelId);
        }

        // Only sets a flag. A Handler callback already pending still fires once, sees the flag and
        // stops.
        stopTimerPost();
    }
    public void startTracking() {
        Log.d("Etiqueta", "Tracking Iniciado");
        // High accuracy with a 10 s target interval, no faster than every 5 s.
        // setWaitForAccurateLocation may hold back the first fix until an accurate one is
        // available.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000)
                .setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(5000)
                .setMaxUpdateDelayMillis(10000)
                .build();



        // Tracking proceeds if either fine or coarse permission is granted, and returns silently
        // only when both are missing.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Sin permisos de localización no se inicia el seguimiento
            return;
        }

        // Callbacks are delivered on the main looper, so onLocationResult and its file writes run
        // on the main thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    private void  stopTracking() {
        Log.e("Etiqueta", "Tracking Detenido");
        fusedLocationClient.removeLocationUpdates(locationCallback);
        // true removes the foreground notification along with leaving the foreground state.
        stopForeground(true);
        stopSelf();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, not bind to it.
        return null; // No se utiliza el binding
    }


    private void sendLocationNotification(Location location) {
        Log.d("Etiqueta", "Notificacion Iniciada");

        Notification notification;
        // Same channel and NOTIFICATION_ID as the foreground notification, so this replaces it.
        // VISIBILITY_SECRET hides it on a secure lock screen.
        notification = new NotificationCompat.Builder(this, "gps_service_channel")
                .setContentTitle("fleetDriver")
                .setContentText("Servicio de ubicación en ejecución.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }

    public void sendLastLocation(Location location){
        // Every field defaults to the literal text "null", so a null location still produces an
        // eight-field line.
        String mensaje, LocationLatitud = "null", LocationLongitud = "null", LocationAccuracy = "null", LocationAltitude  = "null", LocationHeading = "null", LocationSpeed = "null", LocationTimestamp = "null",  LocationAltitude_Accuracy = "null";
            if(location != null){
            LocationLatitud = String.valueOf(location.getLatitude());
                LocationLongitud =  String.valueOf(location.getLongitude());
                LocationAccuracy =  String.valueOf(location.getAccuracy());
                LocationAltitude  =  String.valueOf(location.getAltitude());
                LocationHeading =  String.valueOf(location.getBearing());
                LocationSpeed = String.valueOf(location.getSpeed());
                LocationTimestamp =  String.valueOf(location.getTime());
                // Vertical accuracy is read only from O on, and stays "null" on older devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LocationAltitude_Accuracy = String.valueOf(location.getVerticalAccuracyMeters());
                }
            }
        String nombreArchivo = "GpsPosition.txt";
        String nombreFolder = "Driver";
        String filePath = getExternalFilesDir(nombreFolder).getAbsolutePath() + File.separator + nombreArchivo;
        // Field order is lat;lon;accuracy;altitude;bearing;speed;time;altitude accuracy, which
        // matches postData's parameter order, for example
        // "40.4;-3.7;12.0;650.0;90.0;8.3;1000;3.0". No newline is written.
        mensaje = LocationLatitud+";"+LocationLongitud+";"+LocationAccuracy+";"+LocationAltitude+";"+LocationHeading+";"+LocationSpeed+";"+LocationTimestamp+";"+LocationAltitude_Accuracy;
                try {
            // FileWriter without the append flag truncates the file, so GpsPosition.txt only ever
            // holds the latest fix as a single line.
            FileWriter writer = new FileWriter(filePath);
            writer.append(mensaje);
            writer.flush();
            writer.close();
            Log.d("Etiqueta", mensaje);
            Log.d("Etiqueta", "Posicion guardada");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Etiqueta", "Error en la escritura");
        }
    }

    /**
     * Runs on timerT's background thread. The first run that finds a token does the one-time setup
     * and stops the poll.
     */
    class executeToken extends TimerTask
    {

        @Override
        public void run()
        {
            if (!shouldStopTimer) {
                // Success only needs Token.txt to exist, and its contents are not checked.
                // getURL_Api's result is ignored, so a missing API.txt leaves API_URL null.
                if(getToken()){
                    getURL_Api();
                    // Posts the fix stored before the token appeared, with no backlog line, so a
                    // failed post is not queued.
                    readCoordinate();
                    stopTimerToken();
                }
                else{
                    Log.e("POST", "NO TIENES TOKEN");
                }
            } else {
                Log.d("POST", "Token Encontrado");
            }
        }
    }

    private void timerToken()
    {
        timerT = new Timer();
        // First run happens immediately, then every 30000 ms (30 s) until cancelled.
        timerT.schedule(new executeToken(),0,30000);
    }


    private void stopTimerToken(){
        Log.e("POST", "Deteniendo Runnable");
        // Set before cancelling so any run already under way or queued does nothing.
        shouldStopTimer = true;

        // Called from inside executeToken.run. Timer allows cancel from its own task, and that run
        // becomes the last one.
        timerT.cancel();
        timerT.purge();
        Log.e("POST", "ELIMINANDO TXT");
        // The post enqueued by readCoordinate already holds the values in memory, so deleting the
        // file now does not affect it.
        deleteFile("GpsPosition.txt");
        Log.e("POST", "Activando Ciclo de 5 min");
        // The first cycle runs right away on the timer thread. Later cycles run on the main looper
        // through the Handler.
        executeIntervalPost();

    }


    private boolean getToken(){
        String nombreArchivo = "Token.txt";
        String nombreFolder = "Driver";
        String filePath = getExternalFilesDir(nombreFolder).getAbsolutePath() + File.separator + nombreArchivo;
        File file = new File(filePath);

        if(file.exists()){
            // readFile adds a newline after each line, so a one-line token "abc" is stored as
            // "abc\n" and is trimmed later in postData.
            String lines = readFile(filePath);
            Log.d("POST", "Token leido");
            Token = lines;
            return true;
        }else{
            Log.e("POST", "El Token no Existe");
            return false;
        }
    }

    private boolean getURL_Api(){
        String nombreArchivo = "API.txt";
        String nombreFolder = "Driver";
        String filePath = getExternalFilesDir(nombreFolder).getAbsolutePath() + File.separator + nombreArchivo;
        File file = new File(filePath);

        if(file.exists()){
            // Stored as read, with readFile's trailing newline included.
            String lines = readFile(filePath);
            Log.d("POST", "API_URL: " + lines);
            API_URL = lines;
            return true;
        }else{
            Log.e("POST", "La API_URL no Existe");
            return false;
        }
    }

    /**
     * Returns the file's lines, each followed by "\n". A missing file gives an empty string, and
     * an IOException partway through returns what was read so far.
     */
    private String readFile(String filePath) {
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
     * Posts each line of GpsPosition.txt as the current fix. It passes null as the backlog line,
     * so a failed post is not saved.
     */
    public void readCoordinate() {
        // Nombre del archivo
        String nombreArchivo = "GpsPosition.txt";
        String nombreFolder = "Driver";

        // Ruta del archivo en el almacenamiento externo de la app
        String filePath = getExternalFilesDir(nombreFolder).getAbsolutePath() + File.separator + nombreArchivo;
        try {
            // Crear un objeto File a partir de la ruta del archivo
            File file = new File(filePath);
            // Crear un objeto FileReader para leer el archivo
            FileReader fileReader = new FileReader(file);
            // Crear un objeto BufferedReader para leer los datos de manera eficiente
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            // Leer cada línea del archivo y enviarla
            String linea;
            // A missing file throws FileNotFoundException, an IOException, so it ends in the catch
            // below and posts nothing.
            while ((linea = bufferedReader.readLine()) != null) {

                // Dividir los valores utilizando el punto y coma como delimitador
                String[] valores = linea.split(";");
                // A line with fewer than eight fields cannot be posted and is skipped.
                if (valores.length < 8) continue;
                postData(valores[0], valores[1], valores[2], valores[3], valores[4], valores[5], valores[6], valores[7], null);
            }
            // Cerrar el BufferedReader
            bufferedReader.close();

        }catch (IOException e) {
            // Manejar la excepción si ocurre algún error al leer el archivo
            e.printStackTrace();
            Log.e("POST", "El archivo no existe en la ubicación especificada");
        }
    }

    /**
     * Drains the backlog. Each line is read into linesList, the file is deleted, and every line is
     * posted with the line itself attached so a failure can requeue it.
     */
    public void readCoordinateOffline() {
        String nombreArchivo = "GpsPositionOffline.txt";
        String nombreFolder = "Driver";
        String filePath = getExternalFilesDir(nombreFolder).getAbsolutePath() + File.separator + nombreArchivo;
        try {
            // Crear un objeto File a partir de la ruta del archivo
            File file = new File(filePath);
            // Crear un objeto FileReader para leer el archivo
            FileReader fileReader = new FileReader(file);
            // Crear un objeto BufferedReader para leer los datos de manera eficiente
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            // Descartar las líneas ya enviadas en ciclos anteriores
            linesList.clear();
            String linea;
            while ((linea = bufferedReader.readLine()) != null) {
                linesList.add(linea);
            }
            // Cerrar el BufferedReader
            bufferedReader.close();

            // Deleted before posting. postData queues each line whose post fails in a new file.
            deleteFile("GpsPositionOffline.txt");
            Log.d("POST","Linea => "+ linesList);

            // Mostrar y enviar cada línea del archivo
            for(int i=0; i < linesList.size(); i++){
                Log.d("POST","Linea => "+ i +" => "+linesList.get(i));
                // Dividir los valores utilizando el punto y coma como delimitador
                String[] valores = linesList.get(i).split(";");
                // Because the file is already deleted, a line with fewer than eight fields is
                // dropped for good.
                if (valores.length < 8) continue;

                //El linesList hay que recorrerlo entero
                postData(valores[0], valores[1], valores[2], valores[3], valores[4], valores[5], valores[6], valores[7], linesList.get(i));

            }
        }catch (IOException e) {
            // Manejar la excepción si ocurre algún error al leer el archivo
            e.printStackTrace();
            Log.e("POST", "El archivo no existe en la ubicación especificada");
        }
    }

    /**
     * Builds one multipart POST from the eight fix fields plus device and battery data.
     * lineaOffline is the backlog line to requeue on failure, or null for a current fix.
     */
    public void postData(String latitud,String longitud,String LocationAccuracy, String LocationAltitude,String LocationHeading,String LocationSpeed,String LocationTimestamp,String LocationAltitude_Accuracy, String lineaOffline) {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String platform = Build.HARDWARE;
        String os_version = Build.VERSION.RELEASE;
        String AppVersion = BuildConfig.VERSION_NAME;
        //Bateria
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // registerReceiver with a null receiver returns the sticky battery intent without
        // registering anything.
        Intent batteryStatus = registerReceiver(null, ifilter);

        // EXTRA_LEVEL is sent as is, not scaled by EXTRA_SCALE, and is -1 when absent.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Counts as charging, giving 1, when the status is charging or full. Any other status, or
        // none, gives 0.
        int isCharging = (batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING
                || batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0;

        // No separator is added, so API_URL has to end where the path can follow directly.
        String url = API_URL + "driver-positions/store";
        // A new client is built for every post.
        OkHttpClient client = new OkHttpClient();

        // Token is null only if no token has been read in this process. The literal placeholder is
        // then sent as the bearer value.
        if(Token == null){
            Auth_Token = "nada";
        }else {
            Auth_Token = Token.trim();
        }

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("latitude", latitud)
                .addFormDataPart("longitude", longitud)
                .addFormDataPart("accuracy", LocationAccuracy)
                .addFormDataPart("altitude", LocationAltitude)
                .addFormDataPart("altitude_accuracy", LocationAltitude_Accuracy)
                .addFormDataPart("heading", LocationHeading)
                .addFormDataPart("speed", LocationSpeed)
                .addFormDataPart("timestamp", LocationTimestamp)
                .addFormDataPart("manufacturer", manufacturer)
                .addFormDataPart("model", model)
                .addFormDataPart("platform", platform)
                .addFormDataPart("os_version", os_version)
                .addFormDataPart("battery_level", String.valueOf(level))
                .addFormDataPart("is_charging", String.valueOf(isCharging))
                .addFormDataPart("fleet_version", AppVersion)
                .build();

        // The token is sent as a bearer value in the Authorization header, asking for a JSON
        // reply.
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + Auth_Token)
                .post(requestBody)
                .build();

        // Asynchronous. The callbacks run on an OkHttp thread and log the result. A failed post
        // of a backlog line (lineaOffline) queues that line again.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.e("POST", "Error en el Post");
                saveLineOffline(lineaOffline);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful means a 2xx status. Any other status requeues a backlog line just
                // as a network failure does.
                if (response.isSuccessful()) {
                    // La solicitud fue exitosa
                    String responseData = response.body().string();
                    // Procesa la respuesta aquí
                    Log.d("POST", responseData);

                } else {
                    // La solicitud no fue exitosa
                    String responseData = response.body().string();
                    // Procesa la respuesta de error aquí
                    Log.e("POST", "Error "+ responseData);
                    saveLineOffline(lineaOffline);
                }
            }
        });
    }

    /**
     * Overrides Context.deleteFile, so every deleteFile call in this service looks up the name in
     * the external Driver folder, not the internal files directory. It returns false when the file
     * is missing or could not be deleted.
     */
    @Override
    public boolean deleteFile(String nombreArchivo) {
        String nombreFolder = "Driver";
        String filePath = getExternalFilesDir(nombreFolder).getAbsolutePath() + File.separator + nombreArchivo;
        File file = new File(filePath);

        if (file.exists()) {
            boolean eliminado = file.delete();
            if (eliminado) {
                Log.e("POST", "Archivo eliminado exitosamente");
                return true;
            } else {
                Log.e("POST", "Ocurrió un error al intentar eliminar el archivo");
                return false;
            }
        } else {
            Log.e("POST", "El archivo no existe en la ubicación especificada");
            return false;
        }
    }

    private void checkNetwork(){

        // Counts the network as available when the active network is connected or connecting. The
        // result goes into networkStatuses.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        networkStatuses = networkInfo != null && networkInfo.isConnectedOrConnecting();

    }

    /**
     * Appends every line of GpsPosition.txt to GpsPositionOffline.txt with a newline.
     * GpsPosition.txt is not cleared, so a cycle with no new fix appends the same line again.
     */
    private void saveCoordinateOffline(){
        String nombre = "GpsPosition.txt";
        String nombreFolder = "Driver";
        String filePath = getExternalFilesDir(nombreFolder).getAbsolutePath() + File.separator + nombre;
        String nombreNew = "GpsPositionOffline.txt";
        String nombreFolderNew = "Driver";
        String filePathNew = getExternalFilesDir(nombreFolderNew).getAbsolutePath() + File.separator + nombreNew;
        try {
            // Crear un objeto File a partir de la ruta del archivo
            File file = new File(filePath);
            // After stopTimerToken has deleted GpsPosition.txt and before any fix is written
            // again, this throws FileNotFoundException and nothing is appended.
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            // Leer el archivo de origen y escribir cada línea en el archivo de destino
            String linea;
            while ((linea = bufferedReader.readLine()) != null) {
                // Escribir la línea en el archivo de destino
                FileWriter writer = new FileWriter(filePathNew, true );
                writer.append(linea+"\n");
                writer.flush();
                writer.close();
                Log.d("Etiqueta", "Posicion Offline guardada");

            }
            bufferedReader.close();
        }catch (IOException e) {
            // Manejar la excepción si ocurre algún error al leer el archivo
            e.printStackTrace();
            Log.e("POST", "El archivo no existe en la ubicación especificada");
        }
    }

    /**
     * Appends a backlog line whose post failed to GpsPositionOffline.txt. null (the current fix)
     * is not queued.
     */
    private void saveLineOffline(String linea) {
        // Current fixes arrive here as null and are never queued.
        if (linea == null) return;
        String filePath = getExternalFilesDir("Driver").getAbsolutePath() + File.separator + "GpsPositionOffline.txt";
        try {
            // Appending matters because several failure callbacks may run after
            // readCoordinateOffline has deleted the file, each adding its own line.
            FileWriter writer = new FileWriter(filePath, true);
            writer.append(linea + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call runs one cycle, and its callback schedules the next call intervalDuration later.
     * The chain continues while isTimerRunning is true.
     */
    private void executeIntervalPost() {
        if (isTimerRunning) {
            postCurrentPosition(new Runnable() {
                @Override
                public void run() {
                    // Esperar 5 minutos antes de ejecutar la función nuevamente
                    new Handler(Looper.getMainLooper()).postDelayed(() -> executeIntervalPost(), intervalDuration);
                }
            });
        }
    }

    private void postCurrentPosition(Runnable callback) {
        if (!shouldStopPost) {
            checkNetwork();
            if (networkStatuses){
                // URL and token are reloaded every cycle, so changes to API.txt or Token.txt take
                // effect at the next cycle.
                getURL_Api();
                getToken();
                // The current fix is posted first and is not requeued on failure. The backlog
                // follows, and its failed lines are requeued.
                readCoordinate();
                readCoordinateOffline();

            }else{
                // With no network the current fix joins the backlog, so it is posted by a later
                // online cycle.
                saveCoordinateOffline();
            }
        } else {
            Log.d("POST", "Timer Post Detenido");
        }

        // Runs whatever branch was taken, so the 5-minute rescheduling depends only on
        // isTimerRunning.
        callback.run(); // Llamar al Runnable pasado como parámetro
    }

    private void stopTimerPost() {
        isTimerRunning = false;
    }


}
