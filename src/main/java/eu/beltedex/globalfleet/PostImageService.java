/*
 * Uploads queued images from the Uploads folder of the app's external files directory in two
 * server steps. A Timer tick every 60 seconds, starting at once, reloads the token and API base
 * URL from the Driver folder and reads Image<number>.txt files in numeric order. Each file holds
 * JSON with type, id and image; the image is posted as JSON to a type-specific store endpoint.
 * When that reply reports success, its data value is sent as the image path to a second
 * type-specific endpoint. Only when that second reply also reports success is the queue file
 * deleted, so a file left after any failure is tried again on a later tick.
 */
package eu.beltedex.globalfleet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostImageService extends Service {
    private String TypePost;
    private String Token;
    private String API_URL;
    private String Auth_Token;
    /**
     * Set by getPathImage for each file just before that file's request is built.
     */
    private String urlPost;
    Timer timer = new Timer();

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }
    
    @Override
    public void onCreate(){
        super.onCreate();
        // Replaces the field's first Timer; onDestroy cancels whichever instance is current. The
        // first tick runs at once on the timer thread and then every 60000 ms (1 min).
        timer = new Timer();
        timer.schedule(new executePost(),0,60000);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Ends the upload ticks. A tick that is already running still completes.
        timer.cancel();
    }

    private void readandupload(){
        // Obtén la ruta de la carpeta de subidas en el almacenamiento externo
        File uploadsDirectory = new File(getExternalFilesDir(null), "Uploads");

        // Verifica si la carpeta existe y es un directorio
        if (uploadsDirectory.exists() && uploadsDirectory.isDirectory()) {
            // Obtiene la lista de archivos en la carpeta de subidas
            File[] files = uploadsDirectory.listFiles();

            // Crea una lista de archivos que comienzan con "Image" y terminan con ".txt"
            List<File> imageFiles = new ArrayList<>();
            for (File file : files) {
                if (file.isFile() && file.getName().startsWith("Image") && file.getName().endsWith(".txt")) {
                    imageFiles.add(file);
                }
            }

            // Ordena la lista de archivos según el número después de "Image"
            Collections.sort(imageFiles, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    String name1 = file1.getName().replace("Image", "").replace(".txt", "");
                    String name2 = file2.getName().replace("Image", "").replace(".txt", "");
                    // Numeric order puts Image2.txt before Image10.txt. A matching name whose
                    // middle is not an integer, such as Image_a.txt, throws NumberFormatException
                    // here. That happens outside the per-file try, so the whole tick ends before
                    // any file is sent.
                    int number1 = Integer.parseInt(name1);
                    int number2 = Integer.parseInt(name2);
                    return Integer.compare(number1, number2);
                }
            });

            // Itera a través de la lista de archivos
            for (File imageFile : imageFiles) {
                try {
                    // Lee el contenido del archivo
                    StringBuilder fileContent = new StringBuilder();
                    // Lines are joined without separators, so a file may spread one JSON object
                    // over several lines but must not hold more than one.
                    BufferedReader reader = new BufferedReader(new FileReader(imageFile));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        fileContent.append(line);
                    }
                    reader.close();

                    // Convierte el contenido del archivo en un objeto JSON
                    JSONObject jsonObject = new JSONObject(fileContent.toString());

                    // Obtiene los valores de "type", "image" e "id"
                    String type = jsonObject.getString("type");
                    String image = jsonObject.getString("image");
                    String id = jsonObject.getString("id");
                    String imageName = imageFile.getName();

                    Log.d("ImageFile", "Tipo: " + type);
                    Log.d("ImageFile", "ID: " + id);
                    Log.d("ImageFile", "Imagen: " + image);
                    Log.d("ImageFile", "ImagenName: " + imageName);
                    // For the two camera types, image is itself JSON array text and only its first
                    // element (index 0) is uploaded; other types send the value as it is.
                    if (type.equals("Action-Stage") || type.equals("Action-Tasks")){
                        JSONArray imageJson = new JSONArray(image);
                        String imagen1 = imageJson.getString(0);
                        // id must be an integer string; otherwise parseInt throws and the catch
                        // below skips only this file. getPathImage only enqueues the request, so
                        // the loop does not wait for the server.
                        getPathImage(Integer.parseInt(id), imagen1, type, imageName);
                    } else {
                        getPathImage(Integer.parseInt(id), image, type, imageName);
                    }

                } catch (Exception e) {
                    // Any failure for one file, such as bad JSON, a missing key or a bad id, is
                    // printed and the loop moves on. The file stays in Uploads and is read again
                    // on the next tick.
                    e.printStackTrace();
                }

            }
        }
    }

    class executePost extends TimerTask {
        public void run() {
            // Both results are ignored. A missing file keeps the value from an earlier tick, and
            // API_URL and Token stay null until their files first appear.
            getToken();
            getURL_Api();
            readandupload();
        }
    }

    /**
     * Returns whether API.txt exists. API_URL then holds the file content with readFile's trailing
     * newline.
     */
    private boolean getURL_Api(){
        String fileNameapi = "API.txt";
        String folderNameapi = "Driver";
        String filePathapi = getExternalFilesDir(folderNameapi).getAbsolutePath() + File.separator + fileNameapi;
        File fileapi = new File(filePathapi);

        if (fileapi.exists()) {
            String lines = readFile(filePathapi);
            Log.d("POST", "API_URL: " + lines);
            API_URL = lines;
            return true;
        } else {
            Log.e("POST", "La API_URL no Existe");
            return false;
        }
    }

    /**
     * Returns whether Token.txt exists. Token then holds the whole content plus a trailing
     * newline, which getPathImage and updateImage remove with trim before building the header.
     */
    private boolean getToken(){
        String fileName = "Token.txt";
        String folderName = "Driver";
        String filePath = getExternalFilesDir(folderName).getAbsolutePath() + File.separator + fileName;
        File file = new File(filePath);

        if (file.exists()) {
            String lines = readFile(filePath);
            Log.d("ImageFile", "Token leido");
            Token = lines;
            return true;
        } else {
            Log.e("ImageFile", "El Token no Existe");
            return false;
        }
    }

    /**
     * Joins the lines with a newline after each one. A missing file or a failed read returns what
     * was gathered so far, possibly an empty string.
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
                Log.e("ImageFile", "File not found: " + filePath);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ImageFile", "Error reading file: " + e.getMessage());
        }
        return fileContent.toString();
    }

    /**
     * First step of an upload: tipo selects the endpoint and the id field name, and the body is
     * sent as JSON. For Trip-Incident, id 5 and image abc, the body is {
     * "trip_incident_image_id":5, "image":"abc"}.
     */
    public void getPathImage(int id, String image, String tipo, String fileName) {
        String postBody = null;
        Log.d("ImageFile", tipo);
        
        switch (tipo) {
            case "Action-Tasks":
                urlPost = API_URL + "action-task-camera-image/store";
                // image is placed between quotes without escaping, so it must not contain a quote,
                // backslash or control character.
                postBody = "{ \"action_task_camera_id\":" + id + ", \"image\":\"" + image + "\"}";
                break;
            case "Action-Stage":
                urlPost = API_URL + "action-stage-camera-image/store";
                postBody = "{ \"action_stage_camera_id\":" + id + ", \"image\":\"" + image + "\"}";
                break;
            case "Driver-Incident":
                urlPost = API_URL + "driver-incident-image-upload/store";
                postBody = "{ \"driver_incident_image_id\":" + id + ", \"image\":\"" + image + "\"}";
                break;
            case "Task-Incident":
                urlPost = API_URL + "task-incident-image-upload/store";
                postBody = "{ \"task_incident_image_id\":" + id + ", \"image\":\"" + image + "\"}";
                break;
            case "Stage-Incident":
                urlPost = API_URL + "stage-incident-image-upload/store";
                postBody = "{ \"stage_incident_image_id\":" + id + ", \"image\":\"" + image + "\"}";
                break;
            case "Trip-Incident":
                urlPost = API_URL + "trip-incident-image-upload/store";
                postBody = "{ \"trip_incident_image_id\":" + id + ", \"image\":\"" + image + "\"}";
                break;
            default:
                Log.e("ImageFile", "Tipo no valido");
                break;
        }
        Log.d("ImageFile", postBody);
        
        OkHttpClient client = new OkHttpClient();

        if (Token == null){
            Auth_Token = "nada";
        } else {
            Auth_Token = Token.trim();
        }

        MediaType JSON = MediaType.get("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(postBody, JSON);

        Request request = new Request.Builder()
                .url(urlPost)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + Auth_Token)
                .post(body)
                .build();

        // Execute the request and handle the response
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.e("ImageFile", "Error en el Post");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseData = response.body().string();
                    try {
                        JSONObject jsonResponse = new JSONObject(responseData);
                        // Success needs a 2xx status and a JSON reply whose success field is true.
                        // data is then taken as the stored image path for the second step. tipo,
                        // fileName and id are captured from this call, so each callback finishes
                        // its own file.
                        boolean success = jsonResponse.getBoolean("success");
                        if (success == true){
                            Log.d("ImageFile", "Imagen subida con exito");
                            String dataValue = jsonResponse.getString("data");
                            Log.d("ImageFile", dataValue);
                            updateImage(tipo, dataValue, fileName, id);
                        } else {
                            // A success value of false ends the upload here; the queue file stays
                            // for the next tick.
                            Log.d("ImageFile", responseData);
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON, or that lacks success or data, ends here
                        // without the second step.
                        e.printStackTrace();
                    }

                } else {
                    String responseData = response.body().string();
                    // A non-2xx reply is logged only; the queue file stays in Uploads.
                    Log.e("ImageFile", "Error " + responseData);
                }
            }
        });
    }

    /**
     * Second step: tells the server where the uploaded image is stored. Camera types PUT a
     * url-encoded path_image to an update URL ending in the id; incident types POST a multipart
     * path plus an incident id to a store URL. For example, Action-Stage with id 9 PUTs to
     * action-stage-cameras/update/9.
     */
    public void updateImage(String tipo, String path, String fileName, int id){
        String idVal = String.valueOf(id);
        String urlUpdate = null;
        switch (tipo) {
            case "Action-Tasks":
                urlUpdate = API_URL + "action-task-cameras/update/" + idVal;
                break;
            case "Action-Stage":
                urlUpdate = API_URL + "action-stage-cameras/update/" + idVal;
                break;
            case "Driver-Incident":
                urlUpdate = API_URL + "driver-incident-images/store";
                break;
            case "Task-Incident":
                urlUpdate = API_URL + "task-incident-images/store";
                break;
            case "Stage-Incident":
                urlUpdate = API_URL + "stage-incident-images/store";
                break;
            case "Trip-Incident":
                urlUpdate = API_URL + "trip-incident-images/store";
                break;
            default:
                Log.e("ImageFile", "Tipo no valido");
                break;
        }

        OkHttpClient client = new OkHttpClient();

        if (Token == null){
            Auth_Token = "nada";
        } else {
            Auth_Token = Token.trim();
        }

        Request request = null;
        RequestBody requestBody = null;

        switch (tipo){
            case "Action-Tasks":
            case "Action-Stage":
                // Both camera types send the same form; only the URL chosen in the switch above
                // differs.
                requestBody = new FormBody.Builder()
                        .add("path_image", path)
                        .build();
                request = new Request.Builder()
                        .url(urlUpdate)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer " + Auth_Token)
                        .put(requestBody)
                        .build();
                break;
            case "Driver-Incident":
                // The id that the first step sent as the image record id is sent here again as the
                // incident id.
                requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("path", path)
                        .addFormDataPart("driver_incident_id", idVal)
                        .build();
                request = new Request.Builder()
                        .url(urlUpdate)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer " + Auth_Token)
                        .post(requestBody)
                        .build();
                break;
            case "Task-Incident":
                requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("path", path)
                        .addFormDataPart("task_incident_id", idVal)
                        .build();
                request = new Request.Builder()
                        .url(urlUpdate)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer " + Auth_Token)
                        .post(requestBody)
                        .build();
                break;
            case "Trip-Incident":
                requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("path", path)
                        .addFormDataPart("trip_incident_id", idVal)
                        .build();
                request = new Request.Builder()
                        .url(urlUpdate)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer " + Auth_Token)
                        .post(requestBody)
                        .build();
                break;
            case "Stage-Incident":
                requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("path", path)
                        .addFormDataPart("stage_incident_id", idVal)
                        .build();
                request = new Request.Builder()
                        .url(urlUpdate)
                        .header("Accept", "application/json")
                        .header("Authorization", "Bearer " + Auth_Token)
                        .post(requestBody)
                        .build();
                break;
            default:
                Log.e("ImageFile", "Tipo no valido");
                break;
        }


        Log.d("ImageFile", urlUpdate);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.e("ImageFile", "Error en el Post");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseData = response.body().string();
                    try {
                        JSONObject jsonResponse = new JSONObject(responseData);
                        boolean success = jsonResponse.getBoolean("success");
                        // Only this branch deletes the queue file. Every other outcome keeps it,
                        // so both steps run again for that file on a later tick.
                        if (success == true){
                            Log.d("ImageFile", "Actualizado con exito");
                            eliminarArchivo(fileName);
                        } else {
                            Log.d("ImageFile", responseData);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    String responseData = response.body().string();
                    Log.e("ImageFile", "Error " + responseData);
                }
            }
        });

    }

    /**
     * getExternalFilesDir("Uploads") resolves to the same Uploads folder that readandupload scans,
     * and fileName is the bare name captured there. The outcome is only logged.
     */
    public void eliminarArchivo(String fileName){
        String folderName = "Uploads";
        String filePath = getExternalFilesDir(folderName).getAbsolutePath() + File.separator + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            boolean deleted = file.delete();
            if (deleted) {
                Log.e("Etiqueta","Archivo eliminado exitosamente");
            } else {
                Log.e("Etiqueta","Ocurrió un error al intentar eliminar el archivo");
            }
        } else {
            Log.e("Etiqueta","El archivo no existe en la ubicación especificada");
        }
    }
}
