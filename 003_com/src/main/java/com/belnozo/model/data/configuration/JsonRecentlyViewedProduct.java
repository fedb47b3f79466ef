/*
 * Keeps a newest-first list of viewed devices as a JSON array in one file under the app data path.
 * A single lazily created instance makes sure the file exists. Every operation reloads the whole
 * file through loadRecentlyViewedProductToJson, edits the parsed array in memory, and writes it
 * back in full through updateRecentlyViewedProductJson. Entries are matched by id plus connection,
 * where id is the product name joined to the firmware release by an underscore. The only state
 * kept between calls is the file itself.
 */
package com.belnozo.model.data.configuration;

import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Class to manage the recently viewed products JSON.
 * Keeps track of the last four viewed devices,
 * and is accessed when the user wants to see the list of recently viewed products.
 */
public class JsonRecentlyViewedProduct {

    /**
     * Used as the log tag for every error logged here.
     */
    private static final String CLASS_NAME = JsonRecentlyViewedProduct.class.getSimpleName();

    /**
     * Created on the first getInstance call, so the constructor's existence check runs only then.
     */
    private static JsonRecentlyViewedProduct mSingleton = null;

    /*
    * The path to the recentlyViewedProducts.json file, in the app data assets folder.
    * */
    private static String RECENTLY_VIEWED_JSON_FILE_PATH = AppDataProps.get().getAppDataPath()
            + TextUtils.addSeparator("/datalogic-aladdin/assets/data/recentlyViewedProducts.json");


    /**
     * Returns the shared instance, constructing it (and creating the file if needed) on first use.
     */
    public static JsonRecentlyViewedProduct getInstance() {
        if (mSingleton == null) {
            mSingleton = new JsonRecentlyViewedProduct();
        }
        return mSingleton;
    }

    /**
     * Class constructor creates the recently viewed JSON file if it doesn't exist
     */
    private JsonRecentlyViewedProduct() {
        File userProductsJson = new File(RECENTLY_VIEWED_JSON_FILE_PATH);
        if (!userProductsJson.exists()) {
            // Append mode only matters in theory, since this runs only when the file is missing;
            // it writes an empty array that later parses to a JSONArray with no entries.
            try (FileOutputStream outputStream = new FileOutputStream(userProductsJson, true)) {
                outputStream.write("[\n]".getBytes());
            } catch (IOException e) {
                // A failed create is only logged; the next load then fails and tries to rewrite
                // the file itself.
                Log.error(CLASS_NAME, e.getMessage());
            }
        }
    }

    /**
     * Read the recently viewed products file.
     * If it can't be parsed, it is reset to an empty array and read again.
     *
     * @return the JSON array that contains the recently viewed products, or null if it can't be read
     */
    public JSONArray loadRecentlyViewedProductToJson() {
        JSONParser parser = new JSONParser();
        try (FileReader reader = new FileReader(RECENTLY_VIEWED_JSON_FILE_PATH)) {
            Object obj = parser.parse(reader);
            // A file whose top level is a JSON object rather than an array throws
            // ClassCastException here, which the catch below also handles.
            return (JSONArray) obj;
        } catch (Exception ex) {
            // Any failure, whether a missing file, a parse error or the wrong top-level type, ends
            // here: the file is overwritten with an empty array, losing stored entries, and then
            // parsed again.
            Log.error(CLASS_NAME, ex.getMessage());
            try {
                FileWriter file = new FileWriter(RECENTLY_VIEWED_JSON_FILE_PATH);
                file.write("[\n]");
                file.close();
                try (FileReader reader = new FileReader(RECENTLY_VIEWED_JSON_FILE_PATH)) {
                    Object obj = parser.parse(reader);
                    return (JSONArray) obj;
                }
            } catch (Exception e) {
                Log.error(CLASS_NAME, e.getMessage());
            }
        }
        // Reached only when both the first read and the reset-and-reread fail.
        return null;
    }

    /**
     * Find the product with the id and connection equal to the one of the device choose for applying a configuration
     *
     * @param id         the product to be validated ID
     * @param connection (online or offline)
     * @return null if id doesn't exist otherwise the Product object
     */
    public JSONObject findRecentlyViewedProduct(final String id, final String connection) {
        // Each call re-reads the file, so the result reflects the latest write.
        JSONArray jsonArray = loadRecentlyViewedProductToJson();

        for (int i =0; i< jsonArray.size(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            String productId = (String) jsonObject.get("id");
            String connectionValue = (String) jsonObject.get("connection");
            // Id must match exactly, while connection ignores case, so a stored "online" matches
            // "Online"; each entry is expected to carry string id and connection fields.
            if (productId.equals(id) && connectionValue.equalsIgnoreCase(connection))
                return jsonObject;
        }
        return null;
    }

    /**
     * Used when the user select an offline or online connected device.
     * If already present, the device is removed and added again at the top of the list with the new date.
     *
     * @param deviceId   the DeviceId object obtained by the user connected device
     * @param url        (online is the productUrl, offline is a local link generated base on the id of the product)
     * @param connection (online or offline)
     */
    public void addRecentlyViewedProduct(final DeviceId deviceId, String url, final String connection) {

        // For example, product "Memor20" with release "4.7.0" gives the key "Memor20_4.7.0".
        String modelAndRelease = deviceId.getProductName() + "_" + deviceId.getFirmwareRelease();

        JSONObject checkProduct = findRecentlyViewedProduct(modelAndRelease, connection);
        // This is a second, separate read. The remove below still works because JSONObject is a
        // HashMap and JSONArray an ArrayList, so removal compares entry contents, not identity.
        JSONArray jsonArray = loadRecentlyViewedProductToJson();
        JSONArray jsonUpdate = new JSONArray();
        if (checkProduct != null)
            jsonArray.remove(checkProduct);
        /*
        * If the length of the JSON array is equal to four, we remove the last one.
        * To maintain the order based on the date, we insert a new element the at the beginning.
        */
        if (jsonArray.size() == 4)
            jsonArray.remove(3);
        // An offline url "X" is stored as "/configuration/product/X"; an online url is stored
        // unchanged.
        boolean isOfflineViewedProduct = connection.equalsIgnoreCase("offline");
        if (isOfflineViewedProduct)
            url = "/configuration/product/" + url;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", modelAndRelease);
        jsonObject.put("description", deviceId.getProductName());
        jsonObject.put("image", getImgLink(deviceId));
        jsonObject.put("link", url);
        // Local date and time as ISO-style text, with no time zone.
        jsonObject.put("date", LocalDateTime.now().toString());
        jsonObject.put("connection", connection);
        // The new entry goes first, followed by the earlier entries in their order. From A,B,C,D
        // adding new E gives E,A,B,C; if C was re-viewed, removing it leaves three, so nothing is
        // trimmed and the result is C,A,B,D.
        jsonUpdate.add(jsonObject);
        jsonArray.forEach(element ->  jsonUpdate.add(element));
        updateRecentlyViewedProductJson(jsonUpdate);
    }

    /**
     * Method to get device image link based on deviceId.
     * If the deviceId has no image, the image link is searched through the available products assets
     * on the ConfigRepository folder, using the latest software release of the model.
     * @param deviceId device model and release
     * @return Image link related to the client product
     */
    public String getImgLink(final DeviceId deviceId) {
        // A non-empty image from the device wins; the repository lookup runs only when it is
        // empty.
        String imgLink = deviceId.getImage();
        if (imgLink.isEmpty()) {
            String deviceModel = deviceId.getProductName();
            // Translates the device's product name into the name used by the product parameter
            // lists, when a mapping exists.
            if (FRSScannerTypes.scannerTextToXmlText.containsKey(deviceModel))
                deviceModel = FRSScannerTypes.scannerTextToXmlText.get(deviceModel);
            List listModel = JSonProductParameter.getInstance().getModelList();
            if (listModel.contains(deviceModel)) {
                List listSwRelease = JSonProductParameter.getInstance().getSwReleaseList(deviceModel);
                // Sorting by natural order and then reversing puts the greatest release at index
                // 0, which is used as the latest.
                Collections.sort(listSwRelease);
                Collections.reverse(listSwRelease);
                String deviceSwRelease = listSwRelease.get(0).toString();
                // Builds "assets/data/ConfigRepository/<model>_<release>/device.png" from the
                // mapped model name.
                imgLink = "assets/data/ConfigRepository/" + deviceModel + "_" + deviceSwRelease + "/device.png";
            }
        }
        // Covers both an empty device image and a model that is not in the product list.
        if (imgLink.isEmpty())
            imgLink = "assets/images/unknown.jpg";
        return imgLink;
    }

    /**
     * Delete a recently viewed product from the list whether it's offline or online
     *
     * @param id         the product id, the productName concatenated with the firmware release (f. e. Memor20_4.7.0)
     * @param connection is or can be online or offline to find the selected recently viewed product
     */
    public void deleteRecentlyViewedProduct(String id, final String connection) {

        // When nothing matches, the file is still rewritten with the same entries.
        JSONObject checkProduct = findRecentlyViewedProduct(id, connection);
        JSONArray jsonArray = loadRecentlyViewedProductToJson();
        if (checkProduct != null)
            jsonArray.remove(checkProduct);
        updateRecentlyViewedProductJson(jsonArray);

    }

    /**
     * Used to update the actual list of recently viewed products JSON through a {@link JSONArray}.
     *
     * @param jsonUpdate the new JSON array to be written into the JSON file
     */
    public void updateRecentlyViewedProductJson(JSONArray jsonUpdate) {
        try {
            // FileWriter truncates the file, and the array is then written as compact JSON text.
            // An IOException is only logged, so callers are not told the write failed.
            FileWriter file = new FileWriter(RECENTLY_VIEWED_JSON_FILE_PATH);
            file.write(jsonUpdate.toJSONString());
            file.close();
        } catch (IOException e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
    }
}
