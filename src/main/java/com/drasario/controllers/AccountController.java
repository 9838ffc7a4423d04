/*
 * Runs the account screens' server work and profile edits. handleMessage takes request codes from
 * the UI, and every request except MESSAGE_UPDATE_MODEL is posted as a Runnable to one private
 * HandlerThread, so network calls and photo edits run off the caller's thread and one at a time in
 * posting order. Each result goes back through notifyOutboxHandlers as the matching DONE or ERROR
 * code. The AccountModel's photo list is the shared state: processPhoto and deletePhoto mark slots
 * dirty, uploadPhotos sends dirty slots to the server and marks them clean, and failed ones are
 * kept under kDirtyPhotos for MESSAGE_UPLOAD_DIRTY_PHOTOS to merge back and retry. Local photo
 * numbers start at 0 and the server's start at 1.
 */
package com.drasario.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsSession;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasario.R;
import com.drasario.WapoApplication;
import com.drasario.models.AccountModel;
import com.drasario.models.Photo;
import com.drasario.modelsGson.BoyGson;
import com.drasario.utils.CustomMultiPartEntity;
import com.drasario.utils.MD5Checksum;
import com.drasario.utils.Measurements;
import com.drasario.utils.PhotoProcessing;
import com.drasario.utils.PrimitiveDataStorage;
import com.drasario.utils.WebService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Extends Controller, from which it uses notifyOutboxHandlers to report results and whose dispose
 * it chains to.
 */
public class AccountController extends Controller {

    /**
     * Codes come in groups: a request code handled by handleMessage, then a _DONE and an _ERROR
     * code that the worker sends back through notifyOutboxHandlers. handleMessage matches only the
     * request codes.
     */
    public static final int MESSAGE_CREATE_ACCOUNT = 1;
    public static final int MESSAGE_CREATE_ACCOUNT_DONE = 2;
    public static final int MESSAGE_CREATE_ACCOUNT_ERROR = 3;

    public static final int MESSAGE_UPDATE_ACCOUNT = 4;
    public static final int MESSAGE_UPDATE_ACCOUNT_DONE = 5;
    public static final int MESSAGE_UPDATE_ACCOUNT_ERROR = 6;

    public static final int MESSAGE_DELETE_ACCOUNT = 7;
    public static final int MESSAGE_DELETE_ACCOUNT_DONE = 8;
    public static final int MESSAGE_DELETE_ACCOUNT_ERROR = 9;

    public static final int MESSAGE_LOAD_ACCOUNT = 10;
    public static final int MESSAGE_LOAD_ACCOUNT_DONE = 11;
    public static final int MESSAGE_LOAD_ACCOUNT_ERROR = 12;

    public static final int MESSAGE_PHOTO_PROCESS = 13;
    public static final int MESSAGE_PHOTO_PROCESS_DONE = 14;
    public static final int MESSAGE_PHOTO_PROCESS_ERROR = 15;

    public static final int MESSAGE_PHOTO_DELETE = 16;
    public static final int MESSAGE_PHOTO_DELETE_DONE = 17;
    public static final int MESSAGE_PHOTO_DELETE_ERROR = 18;

    public static final int MESSAGE_PHOTO_LOCK = 19;
    public static final int MESSAGE_PHOTO_LOCK_DONE = 20;
    public static final int MESSAGE_PHOTO_LOCK_ERROR = 21;

    /**
     * Sent by processPhoto before any work starts, ahead of the matching PHOTO_PROCESS_DONE or
     * PHOTO_PROCESS_ERROR.
     */
    public static final int MESSAGE_PHOTO_PROCESS_START = 22;

    /**
     * Handled on the caller's thread, not the worker. Its data is a HashMap from form view id to
     * that field's text.
     */
    public static final int MESSAGE_UPDATE_MODEL = 23;

    public static final int MESSAGE_UPLOAD_PHOTOS = 24;
    public static final int MESSAGE_UPLOAD_PHOTOS_DONE = 25;
    public static final int MESSAGE_UPLOAD_PHOTOS_ERROR = 26;
    /**
     * Carries a whole-number percentage for the whole upload batch as its data. See the progress
     * listener in uploadPhotos.
     */
    public static final int MESSAGE_UPLOAD_PHOTO_PROGRESS = 27;
    /**
     * Merges the photos saved under kDirtyPhotos back into the model and retries their upload.
     */
    public static final int MESSAGE_UPLOAD_DIRTY_PHOTOS = 28;

    public static final int MESSAGE_PHOTO_UNLOCK = 33;
    public static final int MESSAGE_PHOTO_UNLOCK_DONE = 34;
    public static final int MESSAGE_PHOTO_UNLOCK_ERROR = 35;

    /**
     * Its data is a DigitsSession. DONE and ERROR carry the server's Value text or an error
     * message.
     */
    public static final int MESSAGE_REGISTER_DIGITS = 36;
    public static final int MESSAGE_REGISTER_DIGITS_DONE = 37;
    public static final int MESSAGE_REGISTER_DIGITS_ERROR = 38;

    /**
     * Carries a short text as data. It is sent on photo processing and upload failures, in
     * addition to the normal ERROR code.
     */
    public static final int MESSAGE_DEBUG_ERROR = 32;
    /**
     * Passed as data with MESSAGE_UPLOAD_PHOTOS and echoed back unchanged with
     * MESSAGE_UPLOAD_PHOTOS_DONE, so the caller can tell which flow started the upload. This class
     * itself only starts RETRY uploads.
     */
    public final static int UPLOAD_PHOTO_TYPE_CREATE_PROFILE = 0;
    public final static int UPLOAD_PHOTO_TYPE_UPDATE_PROFILE = 1;
    public final static int UPLOAD_PHOTO_TYPE_RETRY = 2;
    /**
     * The worker runnables read this when they run, not when they are posted, so updateContext
     * also affects requests that are already queued.
     */
    Context mContext;
    /**
     * Shared between the caller's thread, where updateModel writes fields under
     * synchronized(mModel), and the worker thread, which reads fields and edits the photo list.
     * The worker's photo-list edits take no lock; loadAccount's field writes do.
     */
    private AccountModel mModel;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    /**
     * Starts the worker thread at once, so each controller owns a live thread until dispose is
     * called.
     */
    public AccountController(AccountModel model, Context context) {
        mContext = context;
        mModel = model;

        mWorkerThread = new HandlerThread("Worker Thread");
        mWorkerThread.start();
        // Binding the Handler to the worker's Looper is what makes each post() run on that thread,
        // in order.
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    public AccountModel getModel() {
        return mModel;
    }

    /**
     * Quitting the Looper ends the worker thread. Looper.quit discards queued runnables that have
     * not started, and later posts from this controller are not run.
     */
    @Override
    public void dispose() {
        super.dispose();

        mWorkerThread.getLooper().quit();
    }

    @Override
    public boolean handleMessage(int what, Object data) {
        switch (what) {
            case MESSAGE_CREATE_ACCOUNT: {
                createAccount();
                break;
            }
            case MESSAGE_UPDATE_ACCOUNT: {
                updateAccount();
                break;
            }
            case MESSAGE_DELETE_ACCOUNT: {
                deleteAccount();
                break;
            }
            case MESSAGE_LOAD_ACCOUNT: {
                loadAccount();
                break;
            }
            case MESSAGE_PHOTO_PROCESS: {
                // data must be a Photo. This cast is not wrapped in a try, so a wrong type throws
                // ClassCastException out of this method.
                Photo photo = (Photo) data;
                processPhoto(photo);
                break;
            }
            case MESSAGE_PHOTO_DELETE: {
                //get data
                int photoNumber = -1;
                try {
                    photoNumber = (Integer) data;
                } catch (Exception ex) {
                    //ignore
                    Log.e(WapoApplication.getTag(), "Error updating model: " + ex.getLocalizedMessage());
                }
                deletePhoto(photoNumber);
                break;
            }
            case MESSAGE_PHOTO_LOCK: {
                //get data
                int photoNumberToLock = -1;
                try {
                    photoNumberToLock = (Integer) data;
                } catch (Exception ex) {
                    //ignore
                    Log.e(WapoApplication.getTag(), "Error updating model: " + ex.getLocalizedMessage());
                }
                lockPhoto(photoNumberToLock);
                break;
            }
            case MESSAGE_PHOTO_UNLOCK: {
                //get data
                int photoNumberToUnlock = -1;
                try {
                    photoNumberToUnlock = (Integer) data;
                } catch (Exception ex) {
                    //ignore
                    Log.e(WapoApplication.getTag(), "Error updating model: " + ex.getLocalizedMessage());
                }
                unlockPhoto(photoNumberToUnlock);
                break;
            }
            case MESSAGE_UPDATE_MODEL: {
                //get data
                try {
                    // Unchecked cast: a non-HashMap data throws inside the try and is only logged.
                    // A HashMap's iteration order is unspecified, so when two keys write the same
                    // model field (for example two height rows), whichever comes last wins.
                    HashMap<Integer, String> params = (HashMap<Integer, String>) data;
                    for (Iterator<Map.Entry<Integer, String>> it = params.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<Integer, String> entry = it.next();

                        Integer formElementId = entry.getKey();
                        String value = entry.getValue();

                        updateModel(formElementId, value);
                    }
                } catch (Exception ex) {
                    Log.e(WapoApplication.getTag(), "Error updating model: " + ex.getLocalizedMessage());
                }
                break;
            }
            case MESSAGE_UPLOAD_PHOTOS: {
                // data must be a non-null Integer, one of the UPLOAD_PHOTO_TYPE values. The cast
                // and the unboxing run outside any try.
                int uploadPhotoType = (Integer) data;
                uploadPhotos(uploadPhotoType);
                break;
            }
            case MESSAGE_UPLOAD_DIRTY_PHOTOS: {
                // The merge runs on the worker thread, which also iterates the model's photos
                // during uploads.
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reading and then clearing kDirtyPhotos means the retry starts from an
                        // empty store. uploadPhotos saves back only the photos that fail again.
                        ArrayList<Photo> dirtyPhotos = new ArrayList<Photo>();
                        if (PrimitiveDataStorage.getSerializable(mContext, "kDirtyPhotos") != null) {
                            dirtyPhotos = (ArrayList<Photo>) PrimitiveDataStorage.getSerializable(mContext, "kDirtyPhotos");
                            PrimitiveDataStorage.saveSerializable(mContext, "kDirtyPhotos", null);
                        }

                        if (dirtyPhotos != null && dirtyPhotos.size() > 0) {
                            //put the dirty photos back into the model, then upload
                            for (Photo dirtyPhoto : dirtyPhotos) {
                                // Finds the last model photo with the same photo number. That one
                                // is removed and the dirty copy is appended at the end, so the
                                // list order changes. Example: numbers [0, 1, 2] with dirty photo
                                // 1 become [0, 2, 1].
                                int indexMatchingPhoto = -1;
                                int counter = 0;
                                for (Photo modelPhoto : mModel.getPhotos()) {
                                    if (modelPhoto.getPhotoNumber() == dirtyPhoto.getPhotoNumber()) {
                                        indexMatchingPhoto = counter;
                                    }
                                    counter++;
                                }

                                if (indexMatchingPhoto != -1)
                                    mModel.getPhotos().remove(indexMatchingPhoto);

                                mModel.getPhotos().add(dirtyPhoto);
                            }
                            // PHOTO_PROCESS_DONE lets the UI redraw the merged list before the
                            // retry. uploadPhotos posts another runnable, which runs only after
                            // this one finishes.
                            notifyOutboxHandlers(MESSAGE_PHOTO_PROCESS_DONE, 0, 0, null);
                            uploadPhotos(UPLOAD_PHOTO_TYPE_RETRY);
                        }
                    }
                });
                break;
            }
            case MESSAGE_REGISTER_DIGITS: {
                //get data
                DigitsSession session = (DigitsSession) data;
                // data must be a DigitsSession. Its token and id are read later, on the worker
                // thread.
                registerDigits(session);
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * Asks the server, through MakePhotoPrivate, to make one photo private. The model's photo
     * flags are not changed here; listeners only get LOCK_DONE or LOCK_ERROR, with no data.
     */
    private void lockPhoto(final int photoNumber) {
        mWorkerHandler.post(new Runnable() {

            @Override
            public void run() {
                Boolean didLockPhotoSuccessfully = false;

                try {
                    // Local photo numbers start at 0 and the server's at 1, so local 2 is sent as
                    // 3.
                    int photoNumberServer = photoNumber + 1;

                    Map<String, String> params = new HashMap<String, String>();
                    // Lock and unlock send thisBoyId and sharedKey, while the account and upload
                    // calls send boyId and privateKey.
                    params.put("thisBoyId", Integer.toString(WapoApplication.getAccountId(mContext)));
                    params.put("photoNumber", String.valueOf(photoNumberServer));
                    params.put("udid", WapoApplication.getAccountUdid(mContext));
                    params.put("sharedKey", WapoApplication.gSharedKey);

                    WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);
                    String response = webService.webGet(true, WapoApplication.gRestServicePathGeneralPut, "MakePhotoPrivate", params);

                    if (response != null && !response.equals("")) {
                        //Process if it's there
                        ObjectMapper mapper = new ObjectMapper();

                        try {
                            JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                            // path() returns a missing node rather than null, and asBoolean on a
                            // missing node gives false. So a reply without Success counts as
                            // failure.
                            Boolean success = rootNode.path("Success").asBoolean();
                            if (success == true) {
                                didLockPhotoSuccessfully = true;
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        } catch (JsonMappingException e) {
                            e.printStackTrace();
                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        }
                    }
                } catch (Exception ex) {
                    Log.e(WapoApplication.getTag(), "Error locking photo: " + ex.getLocalizedMessage());
                }

                // Every kind of failure ends here as LOCK_ERROR: no response, bad JSON, or Success
                // being false.
                if (didLockPhotoSuccessfully) {
                    notifyOutboxHandlers(MESSAGE_PHOTO_LOCK_DONE, 0, 0, null);
                } else {
                    //let them know so they can try again.
                    notifyOutboxHandlers(MESSAGE_PHOTO_LOCK_ERROR, 0, 0, null);
                }

            }

        });

    }
    /**
     * Mirror of lockPhoto using MakePhotoPublic. It sends the same parameters with the same
     * local-to-server number shift, and again leaves the model unchanged.
     */
    private void unlockPhoto(final int photoNumber) {
        mWorkerHandler.post(new Runnable() {

            @Override
            public void run() {
                Boolean didUnlockPhotoSuccessfully = false;

                try {
                    int photoNumberServer = photoNumber + 1;

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("thisBoyId", Integer.toString(WapoApplication.getAccountId(mContext)));
                    params.put("photoNumber", String.valueOf(photoNumberServer));
                    params.put("udid", WapoApplication.getAccountUdid(mContext));
                    params.put("sharedKey", WapoApplication.gSharedKey);

                    WebService webService = new WebService(WapoApplication.gServerGeneralGetPut);
                    String response = webService.webGet(true, WapoApplication.gRestServicePathGeneralPut, "MakePhotoPublic", params);

                    if (response != null && !response.equals("")) {
                        //Process if it's there
                        ObjectMapper mapper = new ObjectMapper();

                        try {
                            JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                            Boolean success = rootNode.path("Success").asBoolean();
                            if (success == true) {
                                    didUnlockPhotoSuccessfully = true;
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        } catch (JsonMappingException e) {
                            e.printStackTrace();
                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        }
                    }
                } catch (Exception ex) {
                    Log.e(WapoApplication.getTag(), "Error unlocking photo: " + ex.getLocalizedMessage());
                }

                // Every kind of failure is reported as UNLOCK_ERROR, so listeners cannot tell a
                // network failure from a refusal.
                if (didUnlockPhotoSuccessfully) {
                    notifyOutboxHandlers(MESSAGE_PHOTO_UNLOCK_DONE, 0, 0, null);
                } else {
                    //let them know so they can try again.
                    notifyOutboxHandlers(MESSAGE_PHOTO_UNLOCK_ERROR, 0, 0, null);
                }

            }

        });
    }

    /**
     * Only edits the model: the matching slot becomes a placeholder whose filename is
     * gNoPhotoPlusFilename and whose dirty flag is set. The server delete happens later, when
     * uploadPhotos sees that filename. Nothing is sent to the server here.
     */
    private void deletePhoto(final int photoNumber) {
        mWorkerHandler.post(new Runnable() {

            @Override
            public void run() {
                Boolean didDeletePhotoSuccessfully = false;

                try {
                    for (int i = 0; i < mModel.getPhotos().size(); i++) {
                        if (mModel.getPhotos().get(i).getPhotoNumber() == photoNumber) {
                            // The arguments after the number follow the order loadAccount fills
                            // (isRemote, isDirty, isLocked, isPrivate). This placeholder is remote
                            // and dirty, neither locked nor private. The dirty flag is what makes
                            // uploadPhotos pick it up.
                            Photo deletedPhoto = new Photo(WapoApplication.gNoPhotoPlusFilename, photoNumber, true, true, false, false);
                            mModel.getPhotos().set(i, deletedPhoto);
                            // Stops at the first slot with that number. Later slots with the same
                            // number, if any, are left as they were.
                            break;
                        }
                    }

                    // Set even when no slot matched, so an unknown photo number still reports
                    // DONE.
                    didDeletePhotoSuccessfully = true;
                } catch (Exception ex) {
                    //ignore
                    Log.e(WapoApplication.getTag(), "Error deleting photo from the model: " + ex.getLocalizedMessage());
                }

                if (didDeletePhotoSuccessfully) {
                    notifyOutboxHandlers(MESSAGE_PHOTO_DELETE_DONE, 0, 0, null);
                } else {
                    //let them know so they can try again.
                    notifyOutboxHandlers(MESSAGE_PHOTO_DELETE_ERROR, 0, 0, null);
                }

            }

        });

    }

    /**
     * Walks the given list in order and handles only dirty photos. A placeholder filename means
     * delete on the server; any other filename means upload the local file. Each success replaces
     * the list entry with a clean remote Photo. Each failure leaves the entry as it was and
     * records it under kDirtyPhotos. UPLOAD_PHOTOS_DONE is sent once at the end, whatever the
     * outcomes.
     */
    private void uploadPhotos(final ArrayList<Photo> photos, final int uploadPhotoType) {
        mWorkerHandler.post(new Runnable() {

            @Override
            public void run() {
                // Tracks the for-each position so photos.set can replace the current entry.
                // ArrayList.set is not a structural change, so it does not break the running
                // iterator.
                int arrayIndex = 0;

                // A 1-based count of the photos visited, dirty or not. It places this photo's
                // share of the progress bar.
                int currentPhotoCount = 0;

                for (Photo photo : photos) {
                    currentPhotoCount++;
                    final int finalCurrentPhotoCount = currentPhotoCount;
                    if (photo.getIsDirty()) {
                        // Uses contains rather than equals, so any filename that holds the
                        // placeholder text is treated as a delete.
                        if (photo.getFilename().contains(WapoApplication.gNoPhotoPlusFilename)) {
                             /* then we need to DELETE the photo */
                            Boolean wasSuccessful = false;

                            int photoNumberServer = photo.getPhotoNumber() + 1;

                            Map<String, String> params = new HashMap<String, String>();
                            params.put("boyId", Integer.toString(WapoApplication.getAccountId(mContext)));
                            params.put("photoNumber", String.valueOf(photoNumberServer));
                            params.put("udid", WapoApplication.getAccountUdid(mContext));
                            // The delete call authenticates with privateKey and appName, unlike
                            // lock and unlock.
                            params.put("privateKey", WapoApplication.gPrivateKey);
                            params.put("appName", WapoApplication.gAppName);

                            WebService webService = new WebService(WapoApplication.gServerAccountsGetPut);
                            String response = webService.webGet(true, WapoApplication.gRestServicePathAccountsGetPut, "DeletePhotoWithBoyIdAndPhotoNumber", params);

                            if (response != null && !response.equals("")) {
                                ObjectMapper mapper = new ObjectMapper();

                                try {
                                    JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                                    wasSuccessful = Boolean.valueOf(rootNode.path("Success").asBoolean());
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                    Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                                } catch (JsonMappingException e) {
                                    e.printStackTrace();
                                    Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                                }
                            }

                            if (wasSuccessful) {
                                // A successful delete leaves a clean remote placeholder in the
                                // same slot, so the next upload skips it.
                                Photo uploadedPhoto = new Photo(WapoApplication.gNoPhotoPlusFilename, photo.getPhotoNumber(), true, false, false, false);
                                photos.set(arrayIndex, uploadedPhoto);
                            } else {
                                // A failed delete is appended to kDirtyPhotos without removing an
                                // earlier entry for the same photo number, unlike the upload
                                // failure path below.
                                ArrayList<Photo> dirtyPhotos = new ArrayList<Photo>();
                                if (PrimitiveDataStorage.getSerializable(mContext, "kDirtyPhotos") != null) {
                                    dirtyPhotos = (ArrayList<Photo>) PrimitiveDataStorage.getSerializable(mContext, "kDirtyPhotos");
                                }

                                dirtyPhotos.add(photo);
                                PrimitiveDataStorage.saveSerializable(mContext, "kDirtyPhotos", dirtyPhotos);
                            }
                        } else {

                            Boolean wasSuccessful = false;
                            String filename = "";
                            String fileExtension = "";
                            //upload photo
                            try {
                                // The stored filename is split into a base name and a fixed jpg
                                // extension. They are rejoined as base.jpg for every file access,
                                // and sent separately as the URL's filename and fileExtension
                                // parameters.
                                filename = photo.getFilename().replace(".jpg", "");
                                fileExtension = "jpg";

                                int boyId = WapoApplication.getAccountId(mContext);
                                String udid = WapoApplication.getAccountUdid(mContext);
                                String md5 = "";
                                try {
                                    // get md5
                                    FileInputStream fisForMD5 = mContext.openFileInput(filename + "." + fileExtension);
                                    md5 = MD5Checksum.getMD5Checksum(fisForMD5);
                                    fisForMD5.close();

                                    FileInputStream fisForSize = mContext.openFileInput(filename + "." + fileExtension);
                                    // mPhotoSize is a field because the progress listener reads it
                                    // later. If the file cannot be opened, it keeps the value from
                                    // an earlier photo, or -1 if no size has been read yet.
                                    mPhotoSize = fisForSize.getChannel().size();
                                    fisForSize.close();

                                } catch (FileNotFoundException e) {
                                    Log.e(WapoApplication.getTag(), "Error getting checksum of processed photo ready for upload or getting size of photo from openFileInput");
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    Log.e(WapoApplication.getTag(), "Error getting checksum of processed photo ready for upload or getting size of photo from openFileInput");
                                    e.printStackTrace();
                                }

                                String photoUploadServiceUrl = WapoApplication.gServerAccountsGetPut + WapoApplication.gUploadProfilePhotoPath;

                                int photoNumberServer = photo.getPhotoNumber() + 1;
                                // Every value goes into the query string as it is, and the scheme
                                // is added afterwards. So gServerAccountsGetPut plus
                                // gUploadProfilePhotoPath must form a host and path without a
                                // scheme.
                                photoUploadServiceUrl += "?boyId=" + boyId + "&udid=" + udid + "&photoNumber=" + photoNumberServer + "&filename=" + filename + "&fileExtension=" + fileExtension + "&md5=" + md5;
                                photoUploadServiceUrl = "https://" + photoUploadServiceUrl;

                                try {
                                    HttpClient httpClient = new DefaultHttpClient();
                                    HttpContext httpContext = new BasicHttpContext();
                                    HttpPost httpPostUploadPhoto = new HttpPost(photoUploadServiceUrl);

                                    // The listener is called as CustomMultiPartEntity writes the
                                    // body. num is divided by mPhotoSize to get this photo's share
                                    // sent.
                                    CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
                                            new CustomMultiPartEntity.ProgressListener() {
                                                @Override
                                                public void transferred(long num) {

                                                    if (mPhotoSize > -1) {

                                                        // Integer arithmetic on the overall bar. With 4
                                                        // photos, the 2nd photo half sent (num 500 of 1000)
                                                        // gives 50 percent; the start is (100 / 4) * 1 = 25,
                                                        // and the total is 25 + 50 / 4 = 37. With 3 photos
                                                        // each share rounds down to 33, so the last photo
                                                        // tops out at 66 + 33 = 99.
                                                        int progressPercentage = (int) (((float) num / (float) mPhotoSize) * 100);
                                                        int startingPercentage = (100 / photos.size()) * (finalCurrentPhotoCount - 1);
                                                        int totalPercentage = startingPercentage + (progressPercentage / photos.size());

                                                        notifyOutboxHandlers(MESSAGE_UPLOAD_PHOTO_PROGRESS, 0, 0, totalPercentage);
                                                    }
                                                }
                                            });

                                    // The multipart part named uploaded_file carries the file
                                    // under its base.jpg name.
                                    FileInputStream fisForUpload = mContext.openFileInput(filename + "." + fileExtension);
                                    InputStreamBody isb = new InputStreamBody(fisForUpload, filename + "." + fileExtension);
                                    multipartContent.addPart("uploaded_file", isb);

                                    httpPostUploadPhoto.setEntity(multipartContent);
                                    // execute blocks the worker thread until the request is sent
                                    // and the reply arrives.
                                    HttpResponse response = httpClient.execute(httpPostUploadPhoto, httpContext);
                                    String bodyString = EntityUtils.toString(response.getEntity());

                                    fisForUpload.close();

                                    if (bodyString != null && !bodyString.equals("")) {
                                        //Process if it's there
                                        ObjectMapper mapper = new ObjectMapper();

                                        try {
                                            JsonNode rootNode = mapper.readValue(bodyString, JsonNode.class);
                                            wasSuccessful = Boolean.valueOf(rootNode.path("Success").asBoolean());
                                            // The local processed file is deleted only after the
                                            // server reports Success, so a failed upload keeps the
                                            // file for the retry.
                                            if (wasSuccessful == true) {
                                                //delete the local one
                                                mContext.deleteFile(filename + "." + fileExtension);
                                            }
                                        } catch (JsonParseException e) {
                                            e.printStackTrace();
                                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                                        } catch (JsonMappingException e) {
                                            e.printStackTrace();
                                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(WapoApplication.getTag(), "Error uploading photo: " + e.getMessage());
                                } //end catch
                            } catch (Exception e) {
                                Log.e(WapoApplication.getTag(), "Exception in ConversationController.UploadPhoto");
                            }

                            // On success the slot gets a clean remote Photo named base.jpg. On
                            // failure the slot is left as it was, still dirty.
                            if (wasSuccessful) {
                                Photo uploadedPhoto = new Photo(filename + "." + fileExtension, photo.getPhotoNumber(), true, false, false, false);
                                photos.set(arrayIndex, uploadedPhoto);
                            } else {
                                // we have a problem. The image didn't upload and we need to mark the image as dirty so we can retry later.
                                // we also need to give some kind of feedback to the user.
                                Log.e(WapoApplication.getTag(), "There was an error uploading the photo");
                                notifyOutboxHandlers(MESSAGE_DEBUG_ERROR, 0, 0, "Error p8. Upload failed.");

                                ArrayList<Photo> dirtyPhotos = new ArrayList<Photo>();
                                if (PrimitiveDataStorage.getSerializable(mContext, "kDirtyPhotos") != null) {
                                    dirtyPhotos = (ArrayList<Photo>) PrimitiveDataStorage.getSerializable(mContext, "kDirtyPhotos");
                                }

                                // Replaces the last stored entry with the same photo number, so a
                                // repeated failure of the same slot does not add a second copy.
                                // The new copy goes at the end.
                                int indexMatchingPhoto = -1;
                                int counter = 0;
                                for (Photo p : dirtyPhotos) {
                                    if (p.getPhotoNumber() == photo.getPhotoNumber()) {
                                        indexMatchingPhoto = counter;
                                    }
                                    counter++;
                                }

                                if (indexMatchingPhoto != -1)
                                    dirtyPhotos.remove(indexMatchingPhoto);

                                dirtyPhotos.add(photo);
                                PrimitiveDataStorage.saveSerializable(mContext, "kDirtyPhotos", dirtyPhotos);
                            }
                        }
                    }

                    // Incremented for every photo, dirty or not, so arrayIndex always equals the
                    // iterator's position.
                    arrayIndex++;
                }

                //uploadPhotoType is sent back with the result
                notifyOutboxHandlers(MESSAGE_UPLOAD_PHOTOS_DONE, 0, 0, uploadPhotoType);

            }
        });

    }

    /**
     * Uploads the model's own list, so results are written straight into mModel's photos.
     */
    private void uploadPhotos(final int uploadPhotoType) {

        uploadPhotos(mModel.getPhotos(), uploadPhotoType);
    }

    /**
     * Sends the session's auth token to RegisterWithDigitsId and reports the server's Value text
     * whether the server accepts or refuses.
     */
    private void registerDigits(final DigitsSession session) {
        mWorkerHandler.post(new Runnable() {

            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("boyId", String.valueOf(WapoApplication.getAccountId(mContext)));
                params.put("udid", WapoApplication.getAccountUdid(mContext));
                // String.valueOf turns the token object into text through its toString; that text
                // is what the server receives as oauthEchoTokenAndSecret.
                params.put("oauthEchoTokenAndSecret", String.valueOf(session.getAuthToken()));
                params.put("appName", WapoApplication.gAppName);

                WebService webService = new WebService(WapoApplication.gServerAccountsGetPut);
                String response = webService.webGet(true, WapoApplication.gRestServicePathAccountsGetPut, "RegisterWithDigitsId", params);

                // A null or empty response (e.g. no network) is reported as ERROR with an empty
                // text.
                if (response == null || response.equals("")) {
                    notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_ERROR, 0, 0, "");
                } else {
                    //Process if it's there
                    ObjectMapper mapper = new ObjectMapper();

                    try {
                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                        Boolean success = rootNode.path("Success").asBoolean();
                        if (success == true) {
                            String registerDigitsResponse = rootNode.path("Value").asText();
                            // Only a successful registration stores the session id, under
                            // kDigitsUserId.
                            PrimitiveDataStorage.saveString(mContext, "kDigitsUserId", String.valueOf(session.getId()));

                            notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_DONE, 0, 0, registerDigitsResponse);
                        } else {
                            // A refused registration clears kRegisteredDigitsPhoneNumber, so the
                            // stored phone number does not survive a failed attempt.
                            PrimitiveDataStorage.saveString(mContext, "kRegisteredDigitsPhoneNumber", "");

                            String registerDigitsResponse = rootNode.path("Value").asText();
                            notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_ERROR, 0, 0, registerDigitsResponse);
                        }

                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        // Each JSON failure is still reported as REGISTER_DIGITS_ERROR, with the
                        // exception message as data.
                        notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_ERROR, 0, 0, e.getMessage());
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_ERROR, 0, 0, e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_ERROR, 0, 0, e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                        notifyOutboxHandlers(MESSAGE_REGISTER_DIGITS_ERROR, 0, 0, e.getMessage());
                    }
                }

            }
        });
    }

    /**
     * Posts the model's profile to CreateBoySecure with uid -1. On success it stores the new
     * account id and the secure identifier the server returns.
     */
    private void createAccount() {
        mWorkerHandler.post(new Runnable() {

            @Override
            public void run() {
                Boolean createAccountWasSuccessful = false;

                Map<String, String> params = new HashMap<String, String>();
                params.put("udid", WapoApplication.getAccountUdid(mContext));
                params.put("privateKey", WapoApplication.gPrivateKey);
                params.put("appname", WapoApplication.gAppName);

                // Maps the model's role number to the server's text: 1 Active, 2 Active/Versatile,
                // 3 Versatile, 4 Passive/Versatile, 5 Passive. Any other number, such as 0, sends
                // an empty role. loadAccount maps these back.
                String role = "";
                if (mModel.getRole() == 1)
                    role = "Active";
                else if (mModel.getRole() == 2)
                    role = "Active/Versatile";
                else if (mModel.getRole() == 3)
                    role = "Versatile";
                else if (mModel.getRole() == 4)
                    role = "Passive/Versatile";
                else if (mModel.getRole() == 5)
                    role = "Passive";

                // Locale supplies both the full tag, such as en_US, and the language alone, such
                // as en.
                BoyGson boyGson = new BoyGson(
                        Locale.getDefault().toString(), // culture
                        mModel.getTagline(), // tagLine
                        WapoApplication.getAccountUdid(mContext), // iPhoneIdentifier
                        Locale.getDefault().getLanguage(), // cultureInfo
                        mModel.getHeight(), // height
                        mModel.getUsername(), // username
                        mModel.getWeight(), // weight
                        "",
                        mModel.getAge(), // age
                        -1, // uid
                        mModel.getInstagram(), // instagram
                        mModel.getTwitter(), // twitter
                        role // role
                );

                WebService webService = new WebService(WapoApplication.gServerAccountsGetPut);
                String response = webService.webPost(true, WapoApplication.gRestServicePathAccountsGetPut, "CreateBoySecure", params, boyGson);

                if (response != null && !response.equals("")) {
                    //Process if it's there

                    try {
                        ObjectMapper mapper = new ObjectMapper();

                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                        Boolean success = rootNode.path("Success").asBoolean();
                        if (success == true) {
                            JsonNode boyNode = rootNode.path("Value");

                            //get uid and save
                            int newAccountId = boyNode.path("Uid").asInt(-1);
                            String secureUDID = boyNode.path("IPhoneIdentifier").asText();
                            if (newAccountId > 0) {
                                WapoApplication.setAccountId(mContext, newAccountId);
                                // kShouldRefreshProfileDrawer is set after each successful create,
                                // update and delete.
                                PrimitiveDataStorage.saveString(mContext, "kUdidSecure", secureUDID);
                                PrimitiveDataStorage.saveBoolean(mContext, "kShouldRefreshProfileDrawer", true);
                                createAccountWasSuccessful = true;
                            }
                        }

                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    }
                }

                if (createAccountWasSuccessful) {
                    // registerDeviceToken runs only after the new account id is saved, and before
                    // DONE is sent.
                    WapoApplication.registerDeviceToken(mContext);
                    notifyOutboxHandlers(MESSAGE_CREATE_ACCOUNT_DONE, 0, 0, null);
                } else {
                    notifyOutboxHandlers(MESSAGE_CREATE_ACCOUNT_ERROR, 0, 0, null);
                }
            }

        });
    }

    /**
     * Sends the same request body as createAccount, but to EditBoy and with the stored account id
     * as uid. Only Success decides the result.
     */
    private void updateAccount() {
        mWorkerHandler.post(new Runnable() {

            @Override
            public void run() {
                Boolean updateAccountWasSuccessful = false;

                Map<String, String> params = new HashMap<String, String>();
                params.put("udid", WapoApplication.getAccountUdid(mContext));
                params.put("privateKey", WapoApplication.gPrivateKey);
                params.put("appname", WapoApplication.gAppName);

                String role = "";
                if (mModel.getRole() == 1)
                    role = "Active";
                else if (mModel.getRole() == 2)
                    role = "Active/Versatile";
                else if (mModel.getRole() == 3)
                    role = "Versatile";
                else if (mModel.getRole() == 4)
                    role = "Passive/Versatile";
                else if (mModel.getRole() == 5)
                    role = "Passive";

                BoyGson boyGson = new BoyGson(
                        Locale.getDefault().toString(), // culture
                        mModel.getTagline(), // tagLine
                        WapoApplication.getAccountUdid(mContext), // iPhoneIdentifier
                        Locale.getDefault().getLanguage(), // cultureInfo
                        mModel.getHeight(), // height
                        mModel.getUsername(), // username
                        mModel.getWeight(), // weight
                        "",
                        mModel.getAge(), // age
                        WapoApplication.getAccountId(mContext), // uid
                        mModel.getInstagram(), // instagram
                        mModel.getTwitter(), // twitter
                        role // role
                );

                WebService webService = new WebService(WapoApplication.gServerAccountsGetPut);
                String response = webService.webPost(true, WapoApplication.gRestServicePathAccountsGetPut, "EditBoy", params, boyGson);

                if (response != null && !response.equals("")) {
                    //Process if it's there

                    try {
                        ObjectMapper mapper = new ObjectMapper();

                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                        Boolean success = rootNode.path("Success").asBoolean();
                        if (success == true) {
                            PrimitiveDataStorage.saveBoolean(mContext, "kShouldRefreshProfileDrawer", true);

                            updateAccountWasSuccessful = true;
                        }

                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    }
                }

                if (updateAccountWasSuccessful) {
                    notifyOutboxHandlers(MESSAGE_UPDATE_ACCOUNT_DONE, 0, 0, null);
                } else {
                    notifyOutboxHandlers(MESSAGE_UPDATE_ACCOUNT_ERROR, 0, 0, null);
                }

            }

        });
    }

    /**
     * Calls DeleteBoy. Only when Success is true does it clear the model, the locally stored
     * profile and the active Digits session, in that order, and all before DONE is sent.
     */
    private void deleteAccount() {
        mWorkerHandler.post(new Runnable() {

            @Override
            public void run() {
                Boolean deleteAccountWasSuccessful = false;

                Map<String, String> params = new HashMap<String, String>();
                params.put("boyId", Integer.toString(WapoApplication.getAccountId(mContext)));
                params.put("udid", WapoApplication.getAccountUdid(mContext));
                params.put("privateKey", WapoApplication.gPrivateKey);
                params.put("appname", WapoApplication.gAppName);

                WebService webService = new WebService(WapoApplication.gServerAccountsGetPut);
                String response = webService.webGet(true, WapoApplication.gRestServicePathAccountsGetPut, "DeleteBoy", params);

                if (response != null && !response.equals("")) {
                    ObjectMapper mapper = new ObjectMapper();

                    try {
                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                        Boolean success = rootNode.path("Success").asBoolean();
                        if (success == true) {
                            deleteAccountWasSuccessful = true;
                            PrimitiveDataStorage.saveBoolean(mContext, "kShouldRefreshProfileDrawer", true);
                        }

                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    }
                }

                if (deleteAccountWasSuccessful) {
                    mModel.clear();
                    WapoApplication.deleteProfileLocally(mContext);
                    Digits.getSessionManager().clearActiveSession();
                    notifyOutboxHandlers(MESSAGE_DELETE_ACCOUNT_DONE, 0, 0, null);
                } else {
                    notifyOutboxHandlers(MESSAGE_DELETE_ACCOUNT_ERROR, 0, 0, null);
                }

            }

        });

    }

    /**
     * Turns a picked image into a processed local file named by the source's MD5, and puts it into
     * the model slot with the same photo number, marked dirty for the next upload.
     */
    private void processPhoto(final Photo photo) {
        mWorkerHandler.post(new Runnable() {

            @Override
            public void run() {
                // Every run then ends with exactly one PHOTO_PROCESS_DONE or PHOTO_PROCESS_ERROR;
                // DEBUG_ERROR may be sent in addition.
                notifyOutboxHandlers(MESSAGE_PHOTO_PROCESS_START, 0, 0, null);

                boolean didProcess = false;
                boolean photoAlreadyAdded = false;

                try {
                    //process photo
                    String md5 = "";

                    try {
                        md5 = MD5Checksum.getMD5Checksum(photo.getFilename());
                    } catch (Exception e) {
                        Log.e(WapoApplication.getTag(), "Error getting checksum of original photo file");
                        notifyOutboxHandlers(MESSAGE_DEBUG_ERROR, 0, 0, "Error p3");
                    }

                    // Naming the output by content makes duplicates easy to spot: picking the same
                    // image again gives the same name.
                    String outputImageFilename = md5 + ".jpg";

                    //check model to see if it already exists
                    for (Photo existingPhoto : mModel.getPhotos()) {
                        if (existingPhoto.getFilename().equals(outputImageFilename)) {
                            photoAlreadyAdded = true;
                        }
                    }

                    if (photoAlreadyAdded) {
                        didProcess = false;
                    } else {

                        // PhotoProcessing writes outputImageFilename and returns whether it
                        // succeeded. The model is left untouched when it returns false.
                        didProcess = PhotoProcessing.processPhoto(
                                photo.getFilename(),
                                outputImageFilename,
                                photo.getPhotoNumber(),
                                mContext
                        );

                        // Only a photo that was written replaces the model's slot
                        if (didProcess) {
                            // Local (not remote) and dirty, so uploadPhotos will send it; neither
                            // locked nor private.
                            Photo processedPhoto = new Photo(outputImageFilename, photo.getPhotoNumber(), false, true, false, false);

                            Boolean didInsertProcessedPhoto = false;
                            int indexToInsertAt = 0;

                            // The loop does not break, so every slot with this number is replaced.
                            // set keeps the list size, which keeps the for-each iterator valid. If
                            // no slot has this number, the photo is appended.
                            for (final Photo photoExisting : mModel.getPhotos()) {
                                if (photoExisting.getPhotoNumber() == processedPhoto.getPhotoNumber()) {
                                    mModel.getPhotos().set(indexToInsertAt, processedPhoto);
                                    didInsertProcessedPhoto = true;
                                }

                                indexToInsertAt++;
                            }

                            if (!didInsertProcessedPhoto) {
                                //if still not added at the end of our loop, then add it to the end
                                //of the array.
                                mModel.getPhotos().add(processedPhoto);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e(WapoApplication.getTag(), "Error processing photo: " + ex.getLocalizedMessage());
                    notifyOutboxHandlers(MESSAGE_DEBUG_ERROR, 0, 0, "Error p4");
                }
                // photoAlreadyAdded, sent as the ERROR data, tells a duplicate (true) from a
                // processing failure (false).
                if (didProcess) {
                    notifyOutboxHandlers(MESSAGE_PHOTO_PROCESS_DONE, 0, 0, null);
                } else {
                    //let them know so they can try again.
                    notifyOutboxHandlers(MESSAGE_PHOTO_PROCESS_ERROR, 0, 0, photoAlreadyAdded);
                }

            }

        });
    }

    /**
     * Fetches the account with GetBoy, sending only boyId and udid. It rebuilds the model's fields
     * and photo list from the reply and stores the age, the main photo filename and whether any
     * photo is private.
     */
    private void loadAccount() {
        mWorkerHandler.post(new Runnable() {

            @Override
            public void run() {
                Boolean hasPrivatePhotos = false;
                Boolean loadAccountWasSuccessful = false;
                Map<String, String> params = new HashMap<String, String>();
                params.put("boyId", Integer.toString(WapoApplication.getAccountId(mContext)));
                params.put("udid", WapoApplication.getAccountUdid(mContext));

                WebService webService = new WebService(WapoApplication.gServerAccountsGetPut);
                String response = webService.webGet(true, WapoApplication.gRestServicePathAccountsGetPut, "GetBoy", params);

                if (response != null && !response.equals("")) {
                    ObjectMapper mapper = new ObjectMapper();

                    try {
                        JsonNode rootNode = mapper.readValue(response, JsonNode.class);
                        Boolean success = Boolean.valueOf(rootNode.path("Success").asBoolean());

                        if (success == true) {
                            JsonNode boyNode = rootNode.path("Value");

                            String username = boyNode.path("Username").asText();
                            String tagline = boyNode.path("TagLine").asText();
                            String instagram = boyNode.path("Instagram").asText();
                            String twitter = boyNode.path("Twitter").asText();

                            // Missing fields read as 0 or 0.0 from asInt and asDouble, and as
                            // empty text from asText.
                            Integer age = boyNode.path("Age").asInt();
                            double weight = boyNode.path("Weight").asDouble();
                            double height = boyNode.path("Height").asDouble();

                            // Reverses the role mapping in createAccount, ignoring case. Unknown
                            // text leaves 0.
                            int role = 0;
                            String roleString = boyNode.path("Role").asText();
                            if (roleString.equalsIgnoreCase("active"))
                                role = 1;
                            else if (roleString.equalsIgnoreCase("active/versatile"))
                                role = 2;
                            else if (roleString.equalsIgnoreCase("versatile"))
                                role = 3;
                            else if (roleString.equalsIgnoreCase("passive/versatile"))
                                role = 4;
                            else if (roleString.equalsIgnoreCase("passive"))
                                role = 5;

                            // Built in a local list first, so the model is changed only after the
                            // whole reply has parsed; a parse error leaves the model as it was.
                            ArrayList<Photo> photos = new ArrayList<Photo>();
                            for (JsonNode node : boyNode.path("Photos")) {
                                Boolean isRemote = true;
                                Boolean isDirty = false;

                                // Rating sets the two flags: 10 means locked and not private,
                                // above 4 except 10 means private, and 4 or less means neither.
                                // Example: rating 7 gives isPrivate true and isLocked false.
                                int rating = node.path("Rating").asInt();
                                Boolean isLocked = rating == 10;
                                Boolean isPrivate = rating > 4 && rating != 10;
                                if (isPrivate)
                                    hasPrivatePhotos = true;

                                // server photo numbers start at 1, local ones at 0
                                int photoNumberLocal = 0;
                                // Server number 3 becomes local 2. A server number of 0, a
                                // negative one, or a missing one all become local 0.
                                if (node.path("PhotoNumber").asInt() > 0) {
                                    photoNumberLocal = node.path("PhotoNumber").asInt() - 1;
                                }

                                // Server filenames arrive without an extension, so .jpg is added
                                // to match the base.jpg naming used in uploadPhotos.
                                Photo photo = new Photo(node.path("Filename").asText() + ".jpg", photoNumberLocal, isRemote, isDirty, isLocked, isPrivate);
                                photos.add(photo);
                            }

                            //Save age to local data storage
                            PrimitiveDataStorage.saveInt(mContext, "kAge", age);

                            //save data to the model
                            synchronized (mModel) {
                                mModel.setUsername(username);
                                mModel.setTagline(tagline);
                                mModel.setInstagram(instagram);
                                mModel.setTwitter(twitter);
                                mModel.setAge(age);
                                mModel.setWeight(weight);
                                mModel.setHeight(height);
                                mModel.setRole(role);
                                mModel.setPhotos(photos);
                                loadAccountWasSuccessful = true;
                            }
                        } else {
                            Log.e(WapoApplication.getTag(), "The server returned an error when trying to load this account. This is not a communication issue");
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (JsonMappingException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(WapoApplication.getTag(), "Error: " + e.getMessage());
                    }
                }

                if (loadAccountWasSuccessful) {
                    //update photo in local data storage
                    if (mModel.getPhotos() != null && mModel.getPhotos().size() > 0 && !mModel.getPhotos().get(0).getIsLocked() && !mModel.getPhotos().get(0).getIsPrivate()) {
                        PrimitiveDataStorage.saveString(mContext, "kAccountMainPhotoFilename", mModel.getPhotos().get(0).getFilename());
                    } else {
                        PrimitiveDataStorage.saveString(mContext, "kAccountMainPhotoFilename", WapoApplication.gNoPhotoFilename);
                    }
                    // Only photos with a private rating set this flag; locked photos (rating 10)
                    // do not.
                    PrimitiveDataStorage.saveBoolean(mContext, "kAccountHasPrivatePhotos", hasPrivatePhotos);
                    notifyOutboxHandlers(MESSAGE_LOAD_ACCOUNT_DONE, 0, 0, null);
                } else {
                    notifyOutboxHandlers(MESSAGE_LOAD_ACCOUNT_ERROR, 0, 0, null);
                }

            }

        });
    }

    /**
     * Runs on the caller's thread and writes one form field into the model under its lock. Empty
     * numeric text is stored as -1. Each branch catches and logs its own parse error, so bad text
     * leaves that field unchanged.
     */
    private void updateModel(Integer formElementId, String value) {

        // A null age is ignored and "" becomes -1. "abc" fails to parse, so the old age stays.
        if (formElementId == R.id.edit_profile_age) {
            if (value != null) {
                try {
                    if (value.equals(""))
                        value = "-1";
                    int age = Integer.parseInt(value);

                    synchronized (mModel) {
                        mModel.setAge(age);
                    }
                } catch (Exception ex) {
                    Log.e(WapoApplication.getTag(), "Error updating model with new age from form: " + ex.getLocalizedMessage());
                }
            }
        } else if (formElementId == R.id.edit_profile_username) {
            // Text fields are stored as given, null included.
            try {
                synchronized (mModel) {
                    mModel.setUsername(value);
                }
            } catch (Exception ex) {
                Log.e(WapoApplication.getTag(), "Error updating model with new username from form: " + ex.getLocalizedMessage());
            }
        } else if (formElementId == R.id.edit_profile_instagram) {
            try {
                synchronized (mModel) {
                    mModel.setInstagram(value);
                }
            } catch (Exception ex) {
                Log.e(WapoApplication.getTag(), "Error updating model with new instagram from form: " + ex.getLocalizedMessage());
            }
        } else if (formElementId == R.id.edit_profile_twitter) {
            try {
                synchronized (mModel) {
                    mModel.setTwitter(value);
                }
            } catch (Exception ex) {
                Log.e(WapoApplication.getTag(), "Error updating model with new twitter from form: " + ex.getLocalizedMessage());
            }
        } else if (formElementId == R.id.edit_profile_tagline) {
            try {
                synchronized (mModel) {
                    mModel.setTagline(value);
                }
            } catch (Exception ex) {
                Log.e(WapoApplication.getTag(), "Error updating model with new tagLine from form: " + ex.getLocalizedMessage());
            }
        } else if (formElementId == R.id.height_row_centimetres_edittext) {
            if (value != null)
            {
                try {
                    if (value.equals(""))
                        value = "-1";
                    double heightCm = Double.parseDouble(value);

                    synchronized (mModel) {
                        mModel.setHeight(heightCm);
                    }
                } catch (Exception ex) {
                    Log.e(WapoApplication.getTag(), "Error updating model with new height cm from form: " + ex.getLocalizedMessage());
                }
            }
        } else if (formElementId == R.id.height_row_feet_edittext) {
            // The feet and inches branches both parse the value as feet|inches and store
            // centimetres from ImperialHeightToMetric. split drops trailing empty parts, so "5|"
            // gives one part and changes nothing, while "|11" gives two parts and the empty feet
            // becomes -1. A null value throws here and is logged.
            try {
                String[] values = value.split("\\|");
                if (values.length == 2) {
                    //empty parts default to -1
                    if (values[0].equals(""))
                        values[0] = "-1";
                    if (values[1].equals(""))
                        values[1] = "-1";

                    double heightFeet = Double.parseDouble(values[0]);
                    double heightInches = Double.parseDouble(values[1]);

                    double heightCm = Measurements.ImperialHeightToMetric(heightFeet, heightInches);

                    synchronized (mModel) {
                        mModel.setHeight(heightCm);
                    }
                }
            } catch (Exception ex) {
                Log.e(WapoApplication.getTag(), "Error updating model with new height feet from form: " + ex.getLocalizedMessage());
            }
        } else if (formElementId == R.id.height_row_inches_edittext) {
            // Parses the same feet|inches text as the feet branch, so either box sets the height
            // from both parts.
            try {
                String[] values = value.split("\\|");
                if (values.length == 2) {
                    //empty parts default to -1
                    if (values[0].equals(""))
                        values[0] = "-1";
                    if (values[1].equals(""))
                        values[1] = "-1";

                    double heightFeet = Double.parseDouble(values[0]);
                    double heightInches = Double.parseDouble(values[1]);

                    double heightCm = Measurements.ImperialHeightToMetric(heightFeet, heightInches);

                    synchronized (mModel) {
                        mModel.setHeight(heightCm);
                    }
                }
            } catch (Exception ex) {
                Log.e(WapoApplication.getTag(), "Error updating model with new height inches from form: " + ex.getLocalizedMessage());
            }
        } else if (formElementId == R.id.weight_row_allpounds_edittext) {
            if (value != null)
            {
                try {
                    if (value.equals(""))
                        value = "-1";
                    double weightPounds = Double.parseDouble(value);
                    double weightKg = Measurements.ImperialUsaWeightToMetric(weightPounds);

                    synchronized (mModel) {
                        mModel.setWeight(weightKg);
                    }
                } catch (Exception ex) {
                    Log.e(WapoApplication.getTag(), "Error updating model with new weight usa pounds from form: " + ex.getLocalizedMessage());
                }
            }
        } else if (formElementId == R.id.weight_row_kilograms_edittext) {
            if (value != null)
            {
                try {
                    if (value.equals(""))
                        value = "-1";
                    double weightKg = Double.parseDouble(value);

                    synchronized (mModel) {
                        mModel.setWeight(weightKg);
                    }
                } catch (Exception ex) {
                    Log.e(WapoApplication.getTag(), "Error updating model with new weight kg from form: " + ex.getLocalizedMessage());
                }
            }
        } else if (formElementId == R.id.weight_row_pounds_edittext) {
            try {
                String[] values = value.split("\\|");
                if (values.length == 2) {
                    //empty parts default to -1
                    if (values[0].equals(""))
                        values[0] = "-1";
                    if (values[1].equals(""))
                        values[1] = "-1";

                    double weightStones = Double.parseDouble(values[0]);
                    double weightPounds = Double.parseDouble(values[1]);

                    double weightKg = Measurements.ImperialWeightToMetric(weightStones, weightPounds);

                    synchronized (mModel) {
                        mModel.setWeight(weightKg);
                    }
                }
            } catch (Exception ex) {
                Log.e(WapoApplication.getTag(), "Error updating model with new weight pounds from form: " + ex.getLocalizedMessage());
            }
        } else if (formElementId == R.id.weight_row_stones_edittext) {
            try {
                String[] values = value.split("\\|");
                if (values.length == 2) {
                    //empty parts default to -1
                    if (values[0].equals(""))
                        values[0] = "-1";
                    if (values[1].equals(""))
                        values[1] = "-1";

                    double weightStones = Double.parseDouble(values[0]);
                    double weightPounds = Double.parseDouble(values[1]);

                    double weightKg = Measurements.ImperialWeightToMetric(weightStones, weightPounds);

                    synchronized (mModel) {
                        mModel.setWeight(weightKg);
                    }
                }
            } catch (Exception ex) {
                Log.e(WapoApplication.getTag(), "Error updating model with new weight stones from form: " + ex.getLocalizedMessage());
            }
        } else if (formElementId == R.id.edit_profile_role) {
            try {
                int role = Integer.parseInt(value);
                synchronized (mModel) {
                    mModel.setRole(role);
                }
            } catch (Exception ex) {
                Log.e(WapoApplication.getTag(), "Error updating model with new role from form: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Sends a HEAD request and returns true only for a 200 reply; redirects, other codes and any
     * exception give false. setFollowRedirects is a static setting, so it turns off redirect
     * following for every HttpURLConnection in the process, not just this one.
     */
    public static boolean fileExistsOnServer(String URLName) {
        boolean exists = false;

        try {
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
                exists = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exists;
    }

    /**
     * Byte size of the photo being uploaded, written in uploadPhotos and read by its progress
     * listener. -1 means unknown and suppresses progress messages.
     */
    private long mPhotoSize = -1;

    /**
     * Replaces the Context that queued and future worker runnables use for storage, file access
     * and account lookups.
     */
    public void updateContext(Context applicationContext) {
        mContext = applicationContext;
    }
}
