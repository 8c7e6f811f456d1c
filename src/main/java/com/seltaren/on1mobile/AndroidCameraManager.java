/*
 * Finds which camera ids on the device are usable and reports each one's static capabilities and
 * per-capture metadata as keyed values in map adaptors. getLogicalCameraIds probes the platform's
 * public id list plus extra candidate ids. It rejects cameras that fail the hardware-level,
 * facing, color-filter, output-size or focal-length checks, keeps one camera per 35mm-equivalent
 * focal length for each facing, and caches the surviving ids in a static set.
 * getCameraMaxStillImageResolution and getCameraMap both work from that cached set. getDeviceData
 * and dumpCameraCharacteristics turn one camera's characteristics into entries, using
 * getPreviewSize to pick a preview size for each output format, and dumpTotalCaptureResult does
 * the same for one capture's result. Only the first discovery call pays the probing cost, which is
 * bounded to about 300 ms; later calls reuse the cached set.
 */
package com.seltaren.on1mobile;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.os.Build;
import android.util.Pair;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has only static members. The string constants below are the entry names written into the output
 * maps, so renaming one changes what readers of those maps will find.
 */
public class AndroidCameraManager {

    /**
     * Upper bounds on a preview candidate in getPreviewSize, compared against the
     * landscape-normalized size. A candidate must fit both these bounds and the screen.
     */
    private static final int kONCameraMaxPreviewWidth = 1920;
    private static final int kONCameraMaxPreviewHeight = 1080;

    /**
     * Entry names for the device map written by getDeviceData and dumpCameraCharacteristics. Most
     * are written only when the matching characteristic is present, so readers must allow any of
     * them to be absent.
     */
    private static final String kONCameraUniqueID = "uniqueID";
    private static final String kONCameraModel = "model";
    private static final String kONCameraMake = "make";
    private static final String kONCameraSensorPhysicalSize = "sensorPhysicalSize";
    private static final String kONCameraLensFocalLengths = "lensFocalLengths";
    private static final String kONCameraLensApertures = "lensApertures";
    private static final String kONCameraExposureStep = "exposureStep";
    private static final String kONCameraSmoothAutoFocusSupported = "smoothAutoFocusSupported";
    private static final String kONCameraSupportsLowLightBoost = "supportsLowLightBoost";
    private static final String kONCameraMinZoomFactor = "minZoomFactor";
    private static final String kONCameraMaxZoomFactor = "maxZoomFactor";
    private static final String kONCameraMaxWhiteBalanceGain = "maxWhiteBalanceGain";
    private static final String kONCameraMinISO = "minISO";
    private static final String kONCameraMaxISO = "maxISO";
    private static final String kONCameraMinShutterSpeed = "minShutterSpeed";
    private static final String kONCameraMaxShutterSpeed = "maxShutterSpeed";
    private static final String kONCameraShutterSpeedTimescale = "shutterSpeedTimescale";
    private static final String kONCameraSensorAngle = "sensorAngle";
    private static final String kONCameraSupportedFlashModes = "supportedFlashModes";
    private static final String kONCameraSupportedExposureModes = "supportedExposureModes";
    private static final String kONCameraSupportedWhiteBalanceModes = "supportedWhiteBalanceModes";
    private static final String kONCameraSupportedFocusModes = "supportedFocusModes";
    private static final String kONCameraSupportedOutputFormats = "supportedOutputFormats";
    private static final String kONCameraMaxFocusPointCount = "maxFocusPointCount";
    private static final String kONCameraMaxExposurePointCount = "maxExposurePointCount";
    private static final String kONCameraMaxWhiteBalancePointCount = "maxWhiteBalancePointCount";
    private static final String kONCameraDirection = "direction";
    private static final String kONCameraHasFlash = "hasFlash";
    private static final String kONCameraMinExposure = "minExposure";
    private static final String kONCameraMaxExposure = "maxExposure";
    private static final String kONCameraMinFocusDistance = "minFocusDistance";
    private static final String kONCameraMaxFocusDistance = "maxFocusDistance";
    private static final String kONCameraSupportsAutoFocusChangeDetection = "supportsAutoFocusChangeDetection";
    private static final String kONCameraHardwareLevel = "hardwareLevel";
    public static final String kONCameraSwitchOverZoomFactorKey = "switchOverZoomFactor";

    /**
     * Written by dumpTotalCaptureResult as a stop value derived from the post-raw sensitivity
     * boost.
     */
    private static final String kONCameraBaselineExposure = "baselineExposure";

    /**
     * Color calibration entries. Each matrix entry is a list of nine doubles copied from a 3x3
     * ColorSpaceTransform in row-major order, and each illuminant entry is the raw integer the
     * platform reports.
     */
    private static final String kONCameraReferenceIlluminant1 = "referenceIlluminant1";
    private static final String kONCameraReferenceIlluminant2 = "referenceIlluminant2";
    private static final String kONCameraColorMatrix1 = "colorMatrix1";
    private static final String kONCameraColorMatrix2 = "colorMatrix2";
    private static final String kONCameraCalibrationMatrix1 = "calibrationMatrix1";
    private static final String kONCameraCalibrationMatrix2 = "calibrationMatrix2";
    private static final String kONCameraForwardMatrix1 = "forwardMatrix1";
    private static final String kONCameraForwardMatrix2 = "forwardMatrix2";
    private static final String kONCameraActiveArea = "activeArea";
    private static final String kONCameraDefaultCrop = "defaultCrop";
    private static final String kONCameraBlackLevel = "blackLevel";
    private static final String kONCameraWhiteLevel = "whiteLevel";
    private static final String kONCameraCFAPattern = "cfaPattern";
    private static final String kONCameraGreenSplit = "greenSplit";
    private static final String kONCameraNoiseProfile = "cameraNoiseProfile";
    private static final String kONCameraNeutralPoints = "cameraNeutralPoints";

    /**
     * Per-capture lens entries hold Rationals built in dumpTotalCaptureResult. The focus-distance
     * flag is written by dumpCameraCharacteristics when the calibration level is reported.
     */
    private static final String kONCameraLensAperture = "lensAperture";
    private static final String kONCameraLensFocalLength = "lensFocalLength";
    private static final String kONCameraFocusDistanceIsPhysical = "focusDistanceIsPhysical";

    /**
     * Codes written under cfaPattern. dumpCameraCharacteristics maps each of the four platform
     * Bayer arrangements to exactly one of these values.
     */
    private static final int kONDNGFilterPatternRGGB = 1;
    private static final int kONDNGFilterPatternGRBG = 0;
    private static final int kONDNGFilterPatternBGGR = 2;
    private static final int kONDNGFilterPatternGBRG = 3;

    /**
     * Working record for one probed camera during discovery. Only records that pass every
     * usability check reach a CameraArray.
     */
    static class CameraInfo {
        public CameraCharacteristics characteristics;
        public String cameraId;
        /**
         * Largest JPEG, HEIC or RAW_SENSOR output size by pixel count. It stays null when the
         * camera offers none of these formats, and that marks the camera unusable.
         */
        public Size maxOutputSize = null;
        /**
         * Placeholder until convertTo35mmEquivalent fills it in. Any camera without a valid focal
         * length and sensor size is marked unusable, so the placeholder never takes part in the
         * CameraArray comparisons.
         */
        public float focalLength35mm = 1.0f;
        /**
         * True only when the id came from getCameraIdList rather than from the extra probed ids.
         */
        public boolean isPubliclyExposed = false;
        /**
         * Holds the value standardized by AndroidCamera.standardHardwareLevel. CameraArray.add
         * compares these values with >=, so their numeric order decides which camera may replace
         * another.
         */
        public int hardwareLevel = 0;
    }

    /**
     * Cameras of one facing, de-duplicated so that at most one camera is kept for each
     * 35mm-equivalent focal length within a 0.1 tolerance.
     */
    static class CameraArray {
        private List<CameraInfo> cameras = new ArrayList<>();

        /**
         * Drops the new camera when one with a near-equal focal length already exists, unless the
         * new one is better. Example: stored is public, 26.0 mm, 12 MP; new is hidden, 26.05 mm,
         * 48 MP, same level. The delta is 0.05, which is under 0.1, and since stored is public and
         * new is hidden the publiclyExposed test fails, so the new camera is discarded. If the new
         * camera were public as well, it would replace the stored one.
         */
        public void add(CameraInfo camera){
            boolean addCamera = true;

            for (Iterator<CameraInfo> it = cameras.iterator(); it.hasNext(); ) {
                CameraInfo currentCamera = it.next();
                // Callers pass only usable cameras, so maxOutputSize is non-null on both sides
                // here.
                float delta = Math.abs(currentCamera.focalLength35mm - camera.focalLength35mm);
                if (delta < 0.1) {
                    addCamera = false;
                    int newCameraMaxPixels = camera.maxOutputSize.getWidth() * camera.maxOutputSize.getHeight();
                    int currentCameraMaxPixels = currentCamera.maxOutputSize.getWidth() * currentCamera.maxOutputSize.getHeight();

                    // A replacement is allowed unless it would swap a public camera for a hidden
                    // one. The new camera also needs an equal or higher hardware level and
                    // strictly more pixels.
                    boolean publiclyExposed = !currentCamera.isPubliclyExposed || camera.isPubliclyExposed;
                    boolean hardwareLevelOK = camera.hardwareLevel >= currentCamera.hardwareLevel;
                    if (publiclyExposed & hardwareLevelOK && (newCameraMaxPixels > currentCameraMaxPixels)){
                        // Replace the existing camera and keep checking the remaining ones
                        it.remove();
                        addCamera = true;
                        continue;
                    }
                }
            }
            // Set back to true only when a replacement removed a matching entry, or when no entry
            // matched at all.
            if (addCamera){
                cameras.add(camera);
            }
        }

        /**
         * Removes every stored camera whose id is in the set. Discovery calls this after a logical
         * camera lists hidden physical ids, so cameras accepted earlier drop out.
         */
        public void removeAll(Set<String> cameraIds){
            for (String cameraId: cameraIds){
                for (Iterator<CameraInfo> it = cameras.iterator(); it.hasNext();) {
                    CameraInfo camera = it.next();
                    if (camera.cameraId.equals(cameraId)){
                        it.remove();
                    }
                }
            }
        }

        /**
         * Returns the stored ids in insertion order, which getLogicalCameraIds merges across all
         * facings.
         */
        public List<String> getLogicalCameraIds(){
            List<String> cameraIds = new ArrayList<>();
            for (CameraInfo camera: cameras){
                cameraIds.add(camera.cameraId);
            }
            return cameraIds;
        }
    }

    /**
     * Discovery cache. It stays null until the first full run of getLogicalCameraIds, after which
     * that method returns this same set instance.
     */
    private static HashSet<String> sLogicalCameraIds = null;

    /**
     * Scales focal length by 35 over the sensor diagonal in millimetres. Example: a 6.4 x 4.8 mm
     * sensor has a diagonal of 8.0, so a 4.0 mm lens gives 35 / 8.0 * 4.0 = 17.5.
     */
    private static float convertTo35mmEquivalent(float focalLength, SizeF sensorSize){
        double sqrtSize = Math.sqrt(sensorSize.getWidth() * sensorSize.getWidth() + sensorSize.getHeight() * sensorSize.getHeight());
        return (float) (35.0 / sqrtSize * focalLength);
    }

    /**
     * Builds or returns the cached set of usable camera ids. Each candidate id is probed in sorted
     * order within a 300 ms budget. An id is skipped if it is a hidden physical member of a
     * logical camera, and it is kept only if it passes every check and wins its focal-length slot
     * in the CameraArray for its facing.
     */
    private static HashSet<String> getLogicalCameraIds(CameraManager cameraManager) throws CameraAccessException{
        if (sLogicalCameraIds != null){
            return sLogicalCameraIds;
        }
        // Device identity string whose prefix selects the device-specific extra ids below.
        String model = Build.MANUFACTURER + "-" + Build.MODEL;
        long startTime = System.currentTimeMillis();
        Map<Integer, CameraArray> cameraArrays = new HashMap<>();
        // The set answers whether an id is public; the list is the probe order and grows with
        // extra candidates.
        HashSet<String> publiclyExposedCameraIds = new HashSet<String>(Arrays.asList(cameraManager.getCameraIdList()));
        List<String> cameraIds = new ArrayList<>(publiclyExposedCameraIds);
        HashSet<String> cameraIdsToSkip = new HashSet<String>();

        // Add known extra camera ids for specific devices, otherwise probe ids up to 128
        if (model.startsWith("OnePlus-HD190")){
            // Three specific device models get fixed extra ids. Every other device gets the
            // numeric sweep below instead.
            cameraIds.addAll(Arrays.asList("2", "3"));
        }else if (model.startsWith("motorola-motorola one zoom")){
            cameraIds.addAll(Arrays.asList("3", "4"));
        }else if (model.startsWith("Xiaomi-Redmi Note 8")){
            cameraIds.addAll(Arrays.asList("21", "22"));
        }else{
            // Appends numeric ids from the current list size up to 127. Example: with three public
            // ids, "3" through "127" are added. An id the service does not know makes
            // getCameraCharacteristics throw, and the catch below skips it.
            for (int i=cameraIds.size(); i<128; i++){
                cameraIds.add(Integer.toString(i));
            }
        }

        // The sort is lexicographic on strings, so "10" comes before "2". Together with the time
        // budget, this order decides which ids get probed at all.
        Collections.sort(cameraIds);

        for (String cameraId : cameraIds) {
            // The budget is checked before each id. Once 300 ms have passed, the remaining ids are
            // never examined and the cache is built from what was accepted so far.
            long deltaTime = System.currentTimeMillis() - startTime;
            if (deltaTime >= 300){
                break;
            }
            // Filled from the physical ids of logical cameras probed earlier in this loop.
            if (cameraIdsToSkip.contains(cameraId)){
                continue;
            }

            try {
                CameraInfo cameraInfo = new CameraInfo();
                cameraInfo.cameraId = cameraId;
                cameraInfo.isPubliclyExposed = publiclyExposedCameraIds.contains(cameraId);

                // Throws IllegalArgumentException for an id the camera service does not know; the
                // catch below ignores that id.
                cameraInfo.characteristics = cameraManager.getCameraCharacteristics(cameraId);
                // Physical camera ids exist only from API 28. Hidden physical members are recorded
                // so later loop turns skip them.
                if (Build.VERSION.SDK_INT >= 28) {
                    for (String cameraIdToExclude : cameraInfo.characteristics.getPhysicalCameraIds()) {
                        if (!publiclyExposedCameraIds.contains(cameraIdToExclude)) {
                            cameraIdsToSkip.add(cameraIdToExclude);
                        }
                    }
                    // Also purges any hidden physical cameras that were accepted before their
                    // logical camera was seen. Physical ids that are publicly listed stay.
                    for (Map.Entry<Integer, CameraArray> entry : cameraArrays.entrySet()) {
                        entry.getValue().removeAll(cameraIdsToSkip);
                    }
                }
                // Each check below only clears this flag, so every check still runs after an
                // earlier one fails.
                boolean usable = true;

                Integer hardwareLevelObj = cameraInfo.characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (hardwareLevelObj != null) {
                    cameraInfo.hardwareLevel = AndroidCamera.standardHardwareLevel(hardwareLevelObj);
                    // An invalid standardized hardware level rejects the camera. A missing level
                    // also rejects it.
                    if (cameraInfo.hardwareLevel == AndroidCamera.kONCameraHardwareLevelInvalid) {
                        usable = false;
                    }
                } else {
                    usable = false;
                }

                // Check for external facing cameras
                Integer cameraFacingObj = cameraInfo.characteristics.get(CameraCharacteristics.LENS_FACING);
                // Only back- and front-facing lenses are accepted, so external cameras never enter
                // the cache.
                if (cameraFacingObj != null) {
                    int cameraFacing = cameraFacingObj;
                    if ((cameraFacing != CameraMetadata.LENS_FACING_BACK) &&
                            (cameraFacing != CameraMetadata.LENS_FACING_FRONT)){
                        usable = false;
                    }
                } else {
                    usable = false;
                }

                Integer colorFilterArrangmentObj = cameraInfo.characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
                if (colorFilterArrangmentObj != null) {
                    int colorFilterArrangment = colorFilterArrangmentObj;
                    // Only the four Bayer layouts pass. A missing arrangement is tolerated only
                    // below the standardized FULL level.
                    if ((colorFilterArrangment != CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB) &&
                            (colorFilterArrangment != CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG) &&
                            (colorFilterArrangment != CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GBRG) &&
                            (colorFilterArrangment != CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_BGGR)) {
                        usable = false;
                    }
                } else if (cameraInfo.hardwareLevel >= AndroidCamera.kONCameraHardwareLevelFull){
                    usable = false;
                }

                StreamConfigurationMap map = cameraInfo.characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    usable = false;
                } else {
                    // Check image outputs
                    Size[] previewSizes = map.getOutputSizes(ImageFormat.PRIVATE);
                    if (previewSizes == null || previewSizes.length == 0) {
                        previewSizes = map.getOutputSizes(SurfaceTexture.class);
                    }
                    if (previewSizes == null || previewSizes.length == 0) {
                        usable = false;
                    }
                    int[] outputFormats = map.getOutputFormats();
                    boolean haveMaxOutputSize = false;
                    // Only JPEG, HEIC and RAW_SENSOR outputs count toward maxOutputSize. Other
                    // formats are sorted but otherwise ignored.
                    for (int outputFormat : outputFormats) {
                        Size[] outputSizes = map.getOutputSizes(outputFormat);
                        if (outputSizes != null && outputSizes.length != 0) {
                            // Sorted largest area first, so index 0 is each format's biggest size.
                            Arrays.sort(outputSizes, new Comparator<Size>() {
                                @Override
                                public int compare(Size sz1, Size sz2) {
                                    // Reverse the order
                                    return (sz2.getWidth() * sz2.getHeight()) - (sz1.getWidth() * sz1.getHeight());
                                }
                            });
                            if ((outputFormat == ImageFormat.JPEG) ||
                                    (outputFormat == ImageFormat.HEIC) ||
                                    (outputFormat == ImageFormat.RAW_SENSOR)) {
                                if (cameraInfo.maxOutputSize == null) {
                                    cameraInfo.maxOutputSize = outputSizes[0];
                                }
                                if (outputSizes[0].getWidth() * outputSizes[0].getHeight() > cameraInfo.maxOutputSize.getWidth() * cameraInfo.maxOutputSize.getHeight()) {
                                    cameraInfo.maxOutputSize = outputSizes[0];
                                }
                                haveMaxOutputSize = true;
                            }
                        }
                    }
                    // Rejects the camera when none of the three still formats had sizes, or when
                    // the best size has no pixels.
                    if (!haveMaxOutputSize || cameraInfo.maxOutputSize == null ||
                            (cameraInfo.maxOutputSize.getWidth() * cameraInfo.maxOutputSize.getHeight() <= 0)) {
                        usable = false;
                    }
                }

                // Only the first listed focal length is used for the 35mm equivalent that
                // CameraArray de-duplicates on.
                float [] focalLengths = cameraInfo.characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                if (focalLengths != null && focalLengths.length > 0){
                    SizeF sensorSize = cameraInfo.characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                    if (sensorSize != null && sensorSize.getWidth() * sensorSize.getHeight() > 0) {
                        cameraInfo.focalLength35mm = convertTo35mmEquivalent(focalLengths[0], sensorSize);
                    }else{
                        usable = false;
                    }
                }else{
                    usable = false;
                }

                // Usable cameras are grouped by their LENS_FACING value, and each facing is
                // de-duplicated on its own.
                if (usable){
                    CameraArray cameraArray = null;
                    if (!cameraArrays.containsKey(cameraFacingObj)){
                        cameraArray = new CameraArray();
                        cameraArrays.put(cameraFacingObj, cameraArray);
                    }else{
                        cameraArray = cameraArrays.get(cameraFacingObj);
                    }
                    if (cameraArray != null){
                        cameraArray.add(cameraInfo);
                    }
                }
            }catch (IllegalArgumentException | CameraAccessException e){
                // Skip this one
            }
        }

        // The cache is assigned only after the loop, so a run interrupted by an exception not
        // caught above leaves it null and the next call probes again.
        sLogicalCameraIds = new HashSet<>();
        for (Map.Entry<Integer, CameraArray> entry : cameraArrays.entrySet()){
            sLogicalCameraIds.addAll(entry.getValue().getLogicalCameraIds());
        }
        return sLogicalCameraIds;
    }

    /**
     * Returns the largest JPEG, HEIC or RAW_SENSOR size across all discovered cameras. It returns
     * null when the camera service is unavailable, when no such size exists, or when an exception
     * comes before any size is found.
     */
    public static Size getCameraMaxStillImageResolution(){

        Size maxSize = null;
        int maxPixels = 0;

        try {
            // Triggers discovery on first use, so this call may take up to the probing budget.
            CameraManager cameraManager = (CameraManager) MBApplication.getCurrentActivity().getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                return null;
            }
            for (String cameraId : getLogicalCameraIds(cameraManager)) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null){
                    continue;
                }
                int[] outputFormats = map.getOutputFormats();
                for (int outputFormat : outputFormats){
                    if (outputFormat == ImageFormat.JPEG || outputFormat == ImageFormat.HEIC || outputFormat == ImageFormat.RAW_SENSOR) {
                        Size[] sizes = map.getOutputSizes(outputFormat);
                        for (Size size : sizes) {
                            if (size != null){
                                int numPixels = size.getWidth() * size.getHeight();
                                // A strict comparison keeps the first size seen when two have the
                                // same pixel count.
                                if (numPixels > maxPixels){
                                    maxSize = size;
                                    maxPixels = numPixels;
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return maxSize;
    }

    /**
     * Writes, for each facing that has discovered cameras, a list of camera ids keyed by the
     * facing number as a string. Front and back use the platform's LENS_FACING values, so "0"
     * means front and "1" means back.
     */
    public static void getCameraMap(long outVariantMapRef){
        try{

            CameraManager cameraManager = (CameraManager) MBApplication.getCurrentActivity().getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null){
                return;
            }
            // A zero reference means there is no map to fill. The camera service is checked first,
            // so discovery is not triggered in either early return.
            if (outVariantMapRef == 0){
                return;
            }

            Map<Integer, ArrayList<String>> cameraIdsByFacing = new HashMap<>();
            for (String cameraId : getLogicalCameraIds(cameraManager)){
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer cameraFacingObj = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (cameraFacingObj == null){
                    continue;
                }
                // Discovered ids are only front or back facing, since discovery rejects others.
                // Any facing value not listed here is ignored.
                switch (cameraFacingObj.intValue()){
                    case CameraMetadata.LENS_FACING_FRONT:{
                        if (!cameraIdsByFacing.containsKey(CameraMetadata.LENS_FACING_FRONT)){
                            cameraIdsByFacing.put(CameraMetadata.LENS_FACING_FRONT, new ArrayList<String>());
                        }
                        cameraIdsByFacing.get(CameraMetadata.LENS_FACING_FRONT).add(cameraId);
                        break;
                    }
                    case CameraMetadata.LENS_FACING_BACK:{
                        if (!cameraIdsByFacing.containsKey(CameraMetadata.LENS_FACING_BACK)){
                            cameraIdsByFacing.put(CameraMetadata.LENS_FACING_BACK, new ArrayList<String>());
                        }
                        cameraIdsByFacing.get(CameraMetadata.LENS_FACING_BACK).add(cameraId);
                        break;
                    }
                    case CameraMetadata.LENS_FACING_EXTERNAL:{
                        // External cameras are listed under key 3
                        if (!cameraIdsByFacing.containsKey(AndroidCamera.DirectionExternal)){
                            cameraIdsByFacing.put(AndroidCamera.DirectionExternal, new ArrayList<String>());
                        }
                        cameraIdsByFacing.get(AndroidCamera.DirectionExternal).add(cameraId);
                        break;
                    }
                }
            }
            QVariantMapAdaptor variantMap = new QVariantMapAdaptor(outVariantMapRef);
            for (int cameraFacing : cameraIdsByFacing.keySet()){
                QVariantListAdaptor cameraIds = QVariantListAdaptor.create();
                for (String cameraId : cameraIdsByFacing.get(cameraFacing)){
                    cameraIds.add(cameraId);
                }
                // Each list is released after it is put, matching the create/put/release order
                // used throughout this class.
                variantMap.put(Integer.toString(cameraFacing), cameraIds);
                cameraIds.release();
            }
        }catch(CameraAccessException e){
            e.printStackTrace();
        }
    }

    /**
     * Fills the map for one camera id, starting with the id itself under uniqueID. Returns 0 on
     * success and -1 if the characteristics cannot be read because of a CameraAccessException.
     */
    public static int getDeviceData(String cameraId, long outVariantMapRef){
        QVariantMapAdaptor variantMap = new QVariantMapAdaptor(outVariantMapRef);
        CameraManager cameraManager = (CameraManager) MBApplication.getCurrentActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            variantMap.put(kONCameraUniqueID, cameraId);
            dumpCameraCharacteristics(cameraId, characteristics, variantMap);
            return 0;
        }catch (CameraAccessException e){
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns a landscape size by swapping a portrait width and height. Example: 1080x1920 becomes
     * 1920x1080, and square sizes are returned unchanged.
     */
    private static Size normalizeSize(Size size){
        if (size.getWidth() < size.getHeight()){
            return new Size(size.getHeight(), size.getWidth());
        }
        return size;
    }

    /**
     * Picks the preview candidate whose aspect ratio is closest to rawSize, among those within
     * 1920x1080 and within the screen, with every size compared in landscape form. Example: raw
     * 4000x3000 (1.333), screen 2400x1080. 1920x1080 has a delta of 0.444 and 1440x1080 has 0, so
     * 1440x1080 wins. The candidate is returned in its original orientation, and on ties the
     * earlier one is kept.
     */
    public static Size getPreviewSize(int sensorOrientation, Size rawSize, Size[] previewSizes){

        Size screenSize = new Size(MBApplication.getScreenWidth(), MBApplication.getScreenHeight());
        screenSize = normalizeSize(screenSize);
        rawSize = normalizeSize(rawSize);
        float rawAspectRatio = (float)rawSize.getWidth() / (float)rawSize.getHeight();

        float minimumDelta = Float.MAX_VALUE;
        Size minimumSize = null;

        for (Size size : previewSizes){
            Size normalizedSize = normalizeSize(size);
            if ((normalizedSize.getWidth() <= kONCameraMaxPreviewWidth) && (normalizedSize.getHeight() <= kONCameraMaxPreviewHeight)
                    && (normalizedSize.getWidth() <= screenSize.getWidth()) && (normalizedSize.getHeight() <= screenSize.getHeight())){
                float aspectRatio = (float)normalizedSize.getWidth() / (float)normalizedSize.getHeight();
                float delta = Math.abs(aspectRatio - rawAspectRatio);
                if ((minimumSize == null) || (delta < minimumDelta)){
                    minimumSize = size;
                    minimumDelta = delta;
                }
            }
        }

        if (minimumSize != null){
            return minimumSize;
        }
        // This is the smallest size only because callers pass previewSizes sorted by descending
        // area. It is used when no candidate fits the limits.
        return previewSizes[previewSizes.length - 1]; // Return the smallest size
    }

    /**
     * Writes one camera's static capabilities into outVariantMap. Make, model and a few fixed
     * defaults are always written; each other block writes its entries only when its
     * characteristic is present. Sensor orientation, RAW capability, facing and reference
     * illuminants are read first because the output-format, flash and white-balance blocks further
     * down depend on them.
     */
    public static void dumpCameraCharacteristics(String cameraId, CameraCharacteristics characteristics, QVariantMapAdaptor outVariantMap){

        boolean supportsRaw = false;
        outVariantMap.put(kONCameraMake, Build.MANUFACTURER);
        outVariantMap.put(kONCameraModel, Build.MODEL);
        // These defaults are written for every camera, whatever it reports.
        outVariantMap.put(kONCameraMaxWhiteBalanceGain, Double.MAX_VALUE);
        outVariantMap.put(kONCameraSmoothAutoFocusSupported, false);
        outVariantMap.put(kONCameraSupportsLowLightBoost, false);
        outVariantMap.put(kONCameraSupportsAutoFocusChangeDetection, false);

        Integer hardwareLevelObj = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (hardwareLevelObj != null){
            // Replaced by the standardized level, which the CFA fallback below compares against
            // kONCameraHardwareLevelFull.
            hardwareLevelObj = AndroidCamera.standardHardwareLevel(hardwareLevelObj);

            outVariantMap.put(kONCameraHardwareLevel, hardwareLevelObj.intValue());
        }

        Integer colorFilterArrangmentObj = characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
        if (colorFilterArrangmentObj != null){
            int colorFilterArrangment = colorFilterArrangmentObj;
            // Any non-Bayer arrangement writes no cfaPattern entry.
            switch (colorFilterArrangment){
                case CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB:{
                    outVariantMap.put(kONCameraCFAPattern, kONDNGFilterPatternRGGB);
                    break;
                }
                case CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GRBG:{
                    outVariantMap.put(kONCameraCFAPattern, kONDNGFilterPatternGRBG);
                    break;
                }
                case CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_BGGR:{
                    outVariantMap.put(kONCameraCFAPattern, kONDNGFilterPatternBGGR);
                    break;
                }
                case CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_GBRG:{
                    outVariantMap.put(kONCameraCFAPattern, kONDNGFilterPatternGBRG);
                    break;
                }
            }
        }else if ((hardwareLevelObj == null) || (hardwareLevelObj.intValue() < AndroidCamera.kONCameraHardwareLevelFull)){
            // Without a reported CFA, assume an RGGB bayer sensor for the lower hardware levels
            outVariantMap.put(kONCameraCFAPattern, kONDNGFilterPatternRGGB);
        }

        // Lens focal lengths
        float [] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (focalLengths != null){
            // Focal lengths and apertures are written in ascending order.
            Arrays.sort(focalLengths);
            QVariantListAdaptor focalLengthList = QVariantListAdaptor.create();
            for (float focalLength : focalLengths){
                focalLengthList.add(focalLength);
            }
            outVariantMap.put(kONCameraLensFocalLengths, focalLengthList);
            focalLengthList.release();
        }

        // Camera direction: 0 = front, 1 = back, 3 = unspecified
        int direction = AndroidCamera.DirectionExternal;
        // External lenses and a missing facing both keep the DirectionExternal default.
        Integer cameraFacingObj = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (cameraFacingObj != null) {
            int cameraFacing = cameraFacingObj;
            if (cameraFacing == CameraMetadata.LENS_FACING_BACK) {
                direction = AndroidCamera.DirectionBack;
            } else if (cameraFacing == CameraMetadata.LENS_FACING_FRONT) {
                direction = AndroidCamera.DirectionFront;
            }
        }
        outVariantMap.put(kONCameraDirection, direction);

        // DNG support
        int [] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities != null){
            // Gates the RAW_SENSOR entry in the output format list below. That format is listed
            // only when this capability is present.
            for(int capability : capabilities){
                if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW){
                    supportsRaw = true;
                }
            }
        }

        // Available aperture list
        float [] apertures = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
        if (apertures != null){
            Arrays.sort(apertures);
            QVariantListAdaptor apertureList = QVariantListAdaptor.create();
            for (float aperture : apertures){
                apertureList.add(aperture);
            }
            outVariantMap.put(kONCameraLensApertures, apertureList);
            apertureList.release();
        }

        // Exposure
        Range<Integer> exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational exposureStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);

        // Compensation limits are step times range index, in stops. Example: step 1/3 and range
        // -6..6 give exposureStep 0.333, min -2.0 and max 2.0.
        if ((exposureStep != null) && (exposureRange != null)){
            outVariantMap.put(kONCameraExposureStep, exposureStep.doubleValue());
            outVariantMap.put(kONCameraMinExposure, (exposureStep.getNumerator() * exposureRange.getLower()) / (double)exposureStep.getDenominator());
            outVariantMap.put(kONCameraMaxExposure, (exposureStep.getNumerator() * exposureRange.getUpper()) / (double)exposureStep.getDenominator());
        }

        // Flash
        Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (flashAvailable != null){
            outVariantMap.put(kONCameraHasFlash, flashAvailable.booleanValue());
        }

        // Zoom factors
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (maxZoom != null){
            // The minimum zoom factor is always 1.0, written whenever a maximum digital zoom is
            // reported.
            outVariantMap.put(kONCameraMinZoomFactor, 1.0);
            outVariantMap.put(kONCameraMaxZoomFactor, maxZoom.floatValue());
        }

        // Focus, exposure and WB regions
        Integer maxFocusRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        if (maxFocusRegions != null){
            outVariantMap.put(kONCameraMaxFocusPointCount, maxFocusRegions.intValue());
        }

        Integer maxExposureRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        if (maxExposureRegions != null){
            outVariantMap.put(kONCameraMaxExposurePointCount, maxExposureRegions.intValue());
        }

        Integer maxWBRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
        if (maxWBRegions != null){
            outVariantMap.put(kONCameraMaxWhiteBalancePointCount, maxWBRegions.intValue());
        }

        // Sensor angle
        int angle = 90;
        Integer sensorAngleObj = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        if (sensorAngleObj != null){
            angle = sensorAngleObj;
            outVariantMap.put(kONCameraSensorAngle, sensorAngleObj.intValue());
        }

        // Focus distance
        boolean isFocusedDistancePhysical = false;
        Integer focusCalibrationObj = characteristics.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
        if (focusCalibrationObj != null){
            // Approximate and calibrated distances both count as physical; uncalibrated does not.
            // When the calibration is missing, the flag entry is not written and the flag stays
            // false.
            switch (focusCalibrationObj) {
                case CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED:
                    isFocusedDistancePhysical = false;
                    break;
                case CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE:
                case CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED:
                    isFocusedDistancePhysical = true;
                    break;
            }
            outVariantMap.put(kONCameraFocusDistanceIsPhysical, isFocusedDistancePhysical);
        }
        Float minimumFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        if (minimumFocusDistance != null){
            double minimumFocusDistanceValue = minimumFocusDistance.floatValue();
            // Physical focus distances are in diopters and are converted to metres by taking the
            // reciprocal. Example: 10 diopters gives 0.1 m. A value of 0 is left as 0, which
            // avoids a division by zero.
            if (isFocusedDistancePhysical){
                if (minimumFocusDistanceValue != 0.0){
                    minimumFocusDistanceValue = 1.0/minimumFocusDistanceValue;
                }
                outVariantMap.put(kONCameraMinFocusDistance, minimumFocusDistanceValue);
            }else{
                outVariantMap.put(kONCameraMinFocusDistance, 0.0);
            }
        }
        Float hyperfocalDistance = characteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
        if (hyperfocalDistance != null){
            double hyperfocalDistanceValue = hyperfocalDistance.floatValue();
            // Example: a hyperfocal distance of 0.5 diopters becomes 2.0 m.
            if (isFocusedDistancePhysical) {
                if (hyperfocalDistanceValue != 0.0) {
                    hyperfocalDistanceValue = 1.0 / hyperfocalDistanceValue;
                }
                outVariantMap.put(kONCameraMaxFocusDistance, hyperfocalDistanceValue);
            }else{
                outVariantMap.put(kONCameraMaxFocusDistance, 100.0);
            }
        }

        // ISO
        Range<Integer> isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        if (isoRange != null){
            outVariantMap.put(kONCameraMinISO, isoRange.getLower().intValue());
            outVariantMap.put(kONCameraMaxISO, isoRange.getUpper().intValue());
        }

        // Shutter Speed
        Range<Long> shutterSpeedRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        if (shutterSpeedRange != null){
            // Exposure times are nanoseconds, hence the timescale of one billion. Example: 1/60 s
            // is about 16,666,667.
            outVariantMap.put(kONCameraMinShutterSpeed, shutterSpeedRange.getLower().longValue());
            outVariantMap.put(kONCameraMaxShutterSpeed, shutterSpeedRange.getUpper().longValue());
            outVariantMap.put(kONCameraShutterSpeedTimescale, 1000000000L);
        }

        // Reference Illuminants
        Integer referenceIlluminant1 = characteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1);
        // Read before the white-balance block, which offers manual mode only when an illuminant is
        // present.
        if (referenceIlluminant1 != null){
            outVariantMap.put(kONCameraReferenceIlluminant1, referenceIlluminant1.intValue());
        }

        Byte referenceIlluminant2 = characteristics.get(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2);
        if (referenceIlluminant2 != null){
            outVariantMap.put(kONCameraReferenceIlluminant2, referenceIlluminant2.byteValue());
        }

        // Matrices
        Map<String, CameraCharacteristics.Key<ColorSpaceTransform> > matrixKeys = new HashMap<>();
        matrixKeys.put(kONCameraColorMatrix1, CameraCharacteristics.SENSOR_COLOR_TRANSFORM1);
        matrixKeys.put(kONCameraForwardMatrix1, CameraCharacteristics.SENSOR_FORWARD_MATRIX1);
        matrixKeys.put(kONCameraCalibrationMatrix1, CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1);
        matrixKeys.put(kONCameraColorMatrix2, CameraCharacteristics.SENSOR_COLOR_TRANSFORM2);
        matrixKeys.put(kONCameraForwardMatrix2, CameraCharacteristics.SENSOR_FORWARD_MATRIX2);
        matrixKeys.put(kONCameraCalibrationMatrix2, CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2);

        for (String key : matrixKeys.keySet()){
            ColorSpaceTransform colorSpaceTransform = characteristics.get(matrixKeys.get(key));
            if (colorSpaceTransform != null){
                Rational[] matrix = new Rational[9];
                // Fills nine Rationals in row-major order from the 3x3 transform.
                colorSpaceTransform.copyElements(matrix, 0);
                QVariantListAdaptor matrixList = QVariantListAdaptor.create();
                for (int i = 0; i < 9; i++){
                    // Each element is converted to a double. Example: 3/4 becomes 0.75.
                    matrixList.add((double)matrix[i].getNumerator() / (double)matrix[i].getDenominator());
                }
                outVariantMap.put(key, matrixList);
                matrixList.release();
            }
        }

        // Sensor Active Array
        Rect activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE);
        if (activeArraySize != null){
            outVariantMap.put(kONCameraActiveArea, activeArraySize);
            // Rect takes left, top, right and bottom, so the crop is inset by 8 pixels on each
            // side. Example: a 4032x3024 active area gives Rect(8, 8, 4024, 3016).
            outVariantMap.put(kONCameraDefaultCrop, new Rect(8, 8, activeArraySize.width() - 8, activeArraySize.height() - 8));
        }

        // Sensor Black Level Pattern
        BlackLevelPattern blackLevelPattern = characteristics.get(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
        if (blackLevelPattern != null){
            QVariantListAdaptor blackLevel = QVariantListAdaptor.create();
            int[] blackLevels = new int[4];
            // The pattern is a 2x2 block, so exactly four levels are copied.
            blackLevelPattern.copyTo(blackLevels, 0);
            for (int i=0; i<4; i++){
                blackLevel.add(blackLevels[i]);
            }
            outVariantMap.put(kONCameraBlackLevel, blackLevel);
            blackLevel.release();
        }

        // Sensor White Level
        Integer whiteLevel = characteristics.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
        if (whiteLevel != null){
            outVariantMap.put(kONCameraWhiteLevel, whiteLevel.intValue());
        }

        // Dump useful output formats for export
        StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (streamConfigurationMap != null) {
            // Preview candidates use PRIVATE sizes first, then SurfaceTexture sizes, the same as
            // in discovery. Without any preview size, no output format list is written at all.
            Size[] previewSizes = streamConfigurationMap.getOutputSizes(ImageFormat.PRIVATE);
            if (previewSizes == null || previewSizes.length == 0) {
                previewSizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
            }

            if (previewSizes != null && previewSizes.length > 0) {

                // Sorted by descending area so that getPreviewSize's fallback to the last element
                // gives the smallest size.
                Arrays.sort(previewSizes, new Comparator<Size>() {
                    @Override
                    public int compare(Size sz1, Size sz2) {
                        // Reverse the order
                        return (sz2.getWidth() * sz2.getHeight()) - (sz1.getWidth() * sz1.getHeight());
                    }
                });

                QVariantListAdaptor allFormats = QVariantListAdaptor.create();

                int[] outputFormats = streamConfigurationMap.getOutputFormats();
                for (int outputFormat : outputFormats){
                    Size[] sizes = streamConfigurationMap.getOutputSizes(outputFormat);
                    if (sizes == null || sizes.length == 0){
                        continue;
                    }

                    // Sorted largest first, so sizes[0] is each format's default capture size and
                    // the full list follows in descending order.
                    Arrays.sort(sizes, new Comparator<Size>() {
                        @Override
                        public int compare(Size sz1, Size sz2) {
                            // Reverse the order
                            return (sz2.getWidth() * sz2.getHeight()) - (sz1.getWidth() * sz1.getHeight());
                        }
                    });

                    // Only JPEG, HEIC, YUV_420_888 and RAW_SENSOR produce entries; other output
                    // formats are skipped.
                    switch (outputFormat){
                        case ImageFormat.JPEG:
                        case ImageFormat.HEIC:{
                            QVariantMapAdaptor format = QVariantMapAdaptor.create();
                            format.put("size", sizes[0]);
                            // The still format's preview is chosen from the PRIVATE or
                            // SurfaceTexture sizes to match the aspect ratio of its largest size.
                            format.put("previewSize", getPreviewSize(angle, sizes[0], previewSizes));
                            format.put("type", outputFormat == ImageFormat.JPEG ? AndroidCamera.OutputFormatJPEG : AndroidCamera.OutputFormatHEIC);
                            format.put("display", outputFormat == ImageFormat.JPEG ? "JPEG" : "HEIC");


                            QVariantListAdaptor sizesList = QVariantListAdaptor.create();
                            for (Size size : sizes){
                                sizesList.add(size);
                            }
                            format.put("sizes", sizesList);
                            sizesList.release();

                            allFormats.add(format);
                            format.release();
                            break;
                        }
                        case ImageFormat.YUV_420_888:{
                            QVariantMapAdaptor format = QVariantMapAdaptor.create();

                            // The YUV stream serves as a preview itself, so it picks from its own
                            // sizes and writes the same size as both size and previewSize.
                            Size previewSize = getPreviewSize(angle, sizes[0], sizes);
                            format.put("size", previewSize);
                            format.put("previewSize", previewSize);
                            format.put("type", AndroidCamera.OutputFormatYUVPreview);
                            format.put("display", "YUVPreview");

                            QVariantListAdaptor sizesList = QVariantListAdaptor.create();
                            for (Size sizeIter : sizes){
                                sizesList.add(sizeIter);
                            }
                            format.put("sizes", sizesList);
                            sizesList.release();

                            allFormats.add(format);
                            format.release();
                            break;
                        }
                        case ImageFormat.RAW_SENSOR:{
                            // RAW output is listed only when the RAW capability was found above,
                            // even if the format appears in the stream map.
                            if (supportsRaw) {
                                QVariantMapAdaptor format = QVariantMapAdaptor.create();
                                format.put("size", sizes[0]);
                                format.put("previewSize", getPreviewSize(angle, sizes[0], previewSizes));
                                format.put("type", AndroidCamera.OutputFormatRAW);
                                format.put("display", "RAW");

                                QVariantListAdaptor sizesList = QVariantListAdaptor.create();
                                for (Size size: sizes){
                                    sizesList.add(size);
                                }
                                format.put("sizes", sizesList);
                                sizesList.release();

                                allFormats.add(format);
                                format.release();
                            }
                            break;
                        }
                    }
                }
                outVariantMap.put(kONCameraSupportedOutputFormats, allFormats);
                allFormats.release();
            }
        }

        // Focus Modes
        Float minimumFocusDistanceValue = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        int[] afAvailableModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (afAvailableModes != null) {
            // A set merges duplicates. For example, continuous-video and continuous-picture both
            // map to one FocusModeContinuousAuto entry, and the list order follows set iteration.
            HashSet<Integer> supportedFocusModes = new HashSet<>();
            for (int afMode : afAvailableModes) {
                switch (afMode) {
                    case CameraMetadata.CONTROL_AF_MODE_OFF:{
                        // A minimum focus distance of 0 means a fixed-focus lens. Manual focus is
                        // offered only when the lens can actually move.
                        if (minimumFocusDistanceValue != null && minimumFocusDistanceValue.floatValue() != 0.0f){
                            supportedFocusModes.add(AndroidCamera.FocusModeManual);
                        }
                        break;
                    }
                    case CameraMetadata.CONTROL_AF_MODE_AUTO:{
                        supportedFocusModes.add(AndroidCamera.FocusModeAuto);
                        break;
                    }
                    case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                    case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:{
                        supportedFocusModes.add(AndroidCamera.FocusModeContinuousAuto);
                        break;
                    }
                }
            }

            QVariantListAdaptor supportedFocusModesList = QVariantListAdaptor.create();
            for (int focusMode : supportedFocusModes){
                supportedFocusModesList.add(focusMode);
            }
            outVariantMap.put(kONCameraSupportedFocusModes, supportedFocusModesList);
            supportedFocusModesList.release();
        }


        int [] aeAvailableModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (aeAvailableModes != null) {
            // Exposure Modes
            HashSet<Integer> supportedExposureModes = new HashSet<>();
            // Several AE-on variants add the same three auto modes; the set keeps one copy of
            // each.
            for (int aeMode : aeAvailableModes){
                switch (aeMode){
                    // Turning AE off enables the manual modes. Any AE-on variant enables the
                    // continuous, one-shot and locked auto modes.
                    case CameraMetadata.CONTROL_AE_MODE_OFF:{
                        supportedExposureModes.add(AndroidCamera.ExposureModeManual);
                        supportedExposureModes.add(AndroidCamera.ExposureModeManualShutter);
                        supportedExposureModes.add(AndroidCamera.ExposureModeManualISO);
                        break;
                    }
                    case CameraMetadata.CONTROL_AE_MODE_ON:
                    case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH:
                    case CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                    case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
                    case CameraMetadata.CONTROL_AE_MODE_ON_EXTERNAL_FLASH:{
                        supportedExposureModes.add(AndroidCamera.ExposureModeContinuousAuto);
                        supportedExposureModes.add(AndroidCamera.ExposureModeAuto);
                        supportedExposureModes.add(AndroidCamera.ExposureModeLocked);
                        break;
                    }
                }
            }

            QVariantListAdaptor supportedExposureModesList = QVariantListAdaptor.create();
            for (int exposureMode : supportedExposureModes){
                supportedExposureModesList.add(exposureMode);
            }
            outVariantMap.put(kONCameraSupportedExposureModes, supportedExposureModesList);
            supportedExposureModesList.release();

            // Flash Modes
            HashSet<Integer> supportedFlashModes = new HashSet<>();
            // Flash modes are derived from the AE modes. ON_EXTERNAL_FLASH maps to no flash mode,
            // and OFF and ON both map to FlashModeOff.
            for (int aeMode : aeAvailableModes){
                switch (aeMode){
                    case CameraMetadata.CONTROL_AE_MODE_OFF:
                    case CameraMetadata.CONTROL_AE_MODE_ON:{
                        supportedFlashModes.add(AndroidCamera.FlashModeOff);
                        break;
                    }
                    case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH:
                    case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:{
                        supportedFlashModes.add(AndroidCamera.FlashModeAuto);
                        break;
                    }
                    case CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH:{
                        supportedFlashModes.add(AndroidCamera.FlashModeOn);
                        break;
                    }
                }
            }

            // Front-facing cameras also get the fake flash mode
            if (direction == AndroidCamera.DirectionFront) {
                supportedFlashModes.add(AndroidCamera.FlashModeFake);
            }

            QVariantListAdaptor supportedFlashModesList = QVariantListAdaptor.create();
            for (int flashMode : supportedFlashModes){
                supportedFlashModesList.add(flashMode);
            }
            outVariantMap.put(kONCameraSupportedFlashModes, supportedFlashModesList);
            supportedFlashModesList.release();
        }

        int [] awbAvailableModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        if (awbAvailableModes != null) {
            HashSet<Integer> supportedWhiteBalanceModes = new HashSet<>();
            for (int awbMode : awbAvailableModes) {
                switch (awbMode) {
                    case CameraMetadata.CONTROL_AWB_MODE_OFF:{
                        // Manual white balance is offered only when at least one reference
                        // illuminant was reported, because a manual balance needs that
                        // calibration.
                        if ((referenceIlluminant1 != null) || (referenceIlluminant2 != null)) {
                            supportedWhiteBalanceModes.add(AndroidCamera.WhiteBalanceModeManual);
                        }
                        break;
                    }
                    case CameraMetadata.CONTROL_AWB_MODE_AUTO:{
                        supportedWhiteBalanceModes.add(AndroidCamera.WhiteBalanceModeContinuousAuto);
                        break;
                    }
                }
            }

            QVariantListAdaptor supportedWhiteBalanceModesList = QVariantListAdaptor.create();
            for (int whiteBalanceMode : supportedWhiteBalanceModes) {
                supportedWhiteBalanceModesList.add(whiteBalanceMode);
            }
            outVariantMap.put(kONCameraSupportedWhiteBalanceModes, supportedWhiteBalanceModesList);
            supportedWhiteBalanceModesList.release();
        }

        // For a camera that is not a logical multi-camera, getPhysicalCameraIds returns an empty
        // set, so an empty list is written.
        if (Build.VERSION.SDK_INT >= 28) {
            Set<String> physicalCameraIds = characteristics.getPhysicalCameraIds();
            QVariantListAdaptor physicalCameraIdsList = QVariantListAdaptor.create();
            for (String physicalCameraId : physicalCameraIds){
                physicalCameraIdsList.add(physicalCameraId);
            }
            outVariantMap.put("physicalDevices_logical", physicalCameraIdsList);
            physicalCameraIdsList.release();
        }

        SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (sensorSize != null) {
            outVariantMap.put(kONCameraSensorPhysicalSize, sensorSize);
        }

    }

    /**
     * Writes one capture's dynamic metadata into outVariantMap, each entry only when the result
     * reports it. The characteristics are needed only for the exposure compensation step.
     */
    public static void dumpTotalCaptureResult(CameraCharacteristics characteristics, TotalCaptureResult result, QVariantMapAdaptor outVariantMap) {

        Float greenSplit = result.get(TotalCaptureResult.SENSOR_GREEN_SPLIT);
        if (greenSplit != null) {
            // Scales the offset from 1.0 by 5000 and truncates toward zero. Example: 1.5 gives
            // 2500.
            int greenSplitInt = (int) ((greenSplit - 1.0f) * 5000.0f);
            outVariantMap.put(kONCameraGreenSplit, greenSplitInt);
        }

        // Uses the same entry name as the static black-level pattern, but holds the float values
        // measured for this capture.
        float[] dynamicBlackLevels = result.get(TotalCaptureResult.SENSOR_DYNAMIC_BLACK_LEVEL);
        if (dynamicBlackLevels != null) {
            QVariantListAdaptor blackLevels = QVariantListAdaptor.create();
            for (float blackLevel : dynamicBlackLevels) {
                blackLevels.add(blackLevel);
            }
            outVariantMap.put(kONCameraBlackLevel, blackLevels);
            blackLevels.release();
        }

        Long exposureTime = result.get(TotalCaptureResult.SENSOR_EXPOSURE_TIME);
        if (exposureTime != null) {
            // The exposure time in nanoseconds, converted to a double.
            outVariantMap.put("shutterSpeed", exposureTime.doubleValue());
        }

        Integer iso = result.get(TotalCaptureResult.SENSOR_SENSITIVITY);
        if (iso != null) {
            outVariantMap.put("iso", iso.intValue());
        }

        Integer postRawSensitivityBoost = result.get(TotalCaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
        // Example: a boost of 200 gives log2(2.0) = 1.0 stop, and 100 gives 0.
        if (postRawSensitivityBoost != null) {
            // Boost in stops: log2 of (boost / 100)
            outVariantMap.put(kONCameraBaselineExposure, Math.log(postRawSensitivityBoost.intValue() / 100.0) / Math.log(2.0));
        }

        Float lensFocalLengthFloatObj = result.get(TotalCaptureResult.LENS_FOCAL_LENGTH);
        if (lensFocalLengthFloatObj != null) {
            // Truncated to hundredths of a millimetre. Example: 4.256 becomes 425/100.
            Rational lensFocalLengthRational = new Rational((int) (lensFocalLengthFloatObj.floatValue() * 100.0f), 100);
            outVariantMap.put(kONCameraLensFocalLength, lensFocalLengthRational);
        }

        Float lensApertureFloatObj = result.get(TotalCaptureResult.LENS_APERTURE);
        if (lensApertureFloatObj != null) {
            // Truncated to tenths. Example: an f-number of 1.79 becomes 17/10.
            Rational lensApertureRational = new Rational((int) (lensApertureFloatObj.floatValue() * 10.0f), 10);
            outVariantMap.put(kONCameraLensAperture, lensApertureRational);
        }
        Integer whiteLevel = result.get(TotalCaptureResult.SENSOR_DYNAMIC_WHITE_LEVEL);
        if (whiteLevel != null) {
            // The dynamic value uses the same name as the static one.
            outVariantMap.put(kONCameraWhiteLevel, whiteLevel.intValue());
        }

        Integer exposureCompensation = result.get(TotalCaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        if ((exposureCompensation != null) && (step != null)) {
            // Applied compensation index times step. Example: index -2 with step 1/3 gives about
            // -0.667 stops.
            outVariantMap.put("exposure", (double) (exposureCompensation * step.getNumerator()) / (double) (step.getDenominator()) );
        }

        Rational[] cameraNeutrals = result.get(TotalCaptureResult.SENSOR_NEUTRAL_COLOR_POINT);
        if (cameraNeutrals != null) {
            QVariantListAdaptor neutrals = QVariantListAdaptor.create();
            for (Rational cameraNeutral : cameraNeutrals) {
                // One double per color channel, each converted from its Rational.
                neutrals.add((double) cameraNeutral.getNumerator() / (double) cameraNeutral.getDenominator());
            }
            outVariantMap.put(kONCameraNeutralPoints, neutrals);
            neutrals.release();
        }

        Pair<Double, Double>[] cameraNoises = result.get(TotalCaptureResult.SENSOR_NOISE_PROFILE);
        if (cameraNoises != null) {
            QVariantListAdaptor noises = QVariantListAdaptor.create();
            // Pairs are flattened as two doubles per channel, giving a list of the form first0,
            // second0, first1, second1.
            for (Pair<Double, Double> cameraNoise : cameraNoises) {
                noises.add(cameraNoise.first.doubleValue());
                noises.add(cameraNoise.second.doubleValue());
            }
            outVariantMap.put(kONCameraNoiseProfile, noises);
            noises.release();
        }

        Integer jpegOrientation = result.get(TotalCaptureResult.JPEG_ORIENTATION);
        if (jpegOrientation != null) {
            outVariantMap.put("jpegOrientation", jpegOrientation.intValue());
        }

        Location location = result.get(TotalCaptureResult.JPEG_GPS_LOCATION);
        if (location != null) {
            outVariantMap.put("gpsLocationLatitude", location.getLatitude());
            outVariantMap.put("gpsLocationLongitude", location.getLongitude());
            outVariantMap.put("gpsLocationAltitude", location.getAltitude());
            outVariantMap.put("gpsLocationBearing", location.getBearing());
            outVariantMap.put("gpsLocationSpeed", location.getSpeed());
            // Location time is in milliseconds since the epoch, as the Location API reports it.
            outVariantMap.put("gpsLocationTime", location.getTime());
        }

        Integer flashState = result.get(TotalCaptureResult.FLASH_STATE);
        if (flashState != null) {
            // True only for the FIRED state; every other reported flash state writes false.
            outVariantMap.put("flashFired", flashState.intValue() == TotalCaptureResult.FLASH_STATE_FIRED);
        }
    }
}
