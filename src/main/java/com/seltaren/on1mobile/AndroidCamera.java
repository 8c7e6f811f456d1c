/*
 * Reads a camera2 device's static characteristics once, in the constructor, and caches them as
 * plain fields: focus, exposure, ISO, shutter and white-balance ranges and modes, a color
 * transform, the hardware level, and one chosen size per recognized output format. Getters return
 * the cached values. The convert methods map the app's own focus, exposure, flash and
 * white-balance constants onto a mode the device lists, trying a preferred mode first and then
 * fixed fallbacks. Capability checks combine the fixed-focus flag, the hardware level ranked
 * through standardHardwareLevel, and region counts read live from the characteristics. If reading
 * characteristics throws CameraAccessException, the constructor only prints the trace, and fields
 * not yet assigned keep their declared defaults.
 */
package com.seltaren.on1mobile;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class AndroidCamera {
  /**
   * Every getter returns what this constructor cached, so the characteristics are read again only
   * by the AF and AE region checks.
   */
  AndroidCamera(CameraManager cameraManager, String id) {
    try {
      mCameraID = id;
      mCameraCharacteristics = cameraManager.getCameraCharacteristics(id);

      mSensorArraySize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

      mAFModes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

      // When the calibration key is absent, mIsFocusDistanceDiopter keeps its false default.
      Integer distanceMode = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
      if(distanceMode != null) {
        // Uncalibrated focus distances are in arbitrary units. Approximate or calibrated lenses
        // report diopters.
        mIsFocusDistanceDiopter = distanceMode != CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED;
      }
      // A missing minimum focus distance is stored as 0, which isFixedFocus treats as a
      // fixed-focus lens.
      Float minFocusDistance = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
      if(minFocusDistance != null) {
        mMinFocusDistance = minFocusDistance;
      } else {
        mMinFocusDistance = 0.f;
      }
      // The hyperfocal distance is served as the maximum focus distance, and is 0 when the key is
      // absent.
      Float maxFocusDistance = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
      if(maxFocusDistance != null) {
        mMaxFocusDistance = maxFocusDistance;
      } else {
        mMaxFocusDistance = 0.f;
      }

      mAEModes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);

      mExposureStep = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
      Range<Integer> exposureCompensationRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
      if(exposureCompensationRange != null) {
        // The compensation range is given in steps, so multiplying by the step rational yields EV;
        // for example, step 1/3 and range [-6, 6] give -2.0 to 2.0. When the range key is absent,
        // both bounds stay 0.
        mMinExposure = (double)(mExposureStep.getNumerator()*exposureCompensationRange.getLower())/(double)mExposureStep.getDenominator();
        mMaxExposure = (double)(mExposureStep.getNumerator()*exposureCompensationRange.getUpper())/(double)mExposureStep.getDenominator();
      }

      // Without the sensitivity key, both ISO bounds keep their default of 600.
      Range<Integer> sensitivityRange = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
      if(sensitivityRange != null) {
        mMinISO = sensitivityRange.getLower();
        mMaxISO = sensitivityRange.getUpper();
      }
      // Exposure times come from camera2 in nanoseconds, and both shutter bounds stay 0 when the
      // key is absent.
      Range<Long> exposureTimeRange = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
      if(exposureTimeRange != null) {
        mMinShutterSpeed = exposureTimeRange.getLower();
        mMaxShutterSpeed = exposureTimeRange.getUpper();
      }

      mAWBModes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);

      // Default to identity matrix if we can't get the color transform
      mXYZToCamera = new double[] { 1.0f, 0.0f, 0.0f,
                                    0.0f, 1.0f, 0.0f,
                                    0.0f, 0.0f, 1.0f };

      ColorSpaceTransform colorTransform1 = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1);
      ColorSpaceTransform colorTransform2 = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_COLOR_TRANSFORM2);
      // TRANSFORM1 wins and TRANSFORM2 is used only when TRANSFORM1 is missing. Elements are
      // copied row-major, so index i is row i/3, column i%3, and each rational becomes numerator
      // divided by denominator.
      if (colorTransform1 != null) {
        Rational[] rationals = new Rational[9];
        colorTransform1.copyElements(rationals, 0);
        for (int i = 0; i < 9; i++) {
          mXYZToCamera[i] = (double)rationals[i].getNumerator()/(double)rationals[i].getDenominator();
        }
      } else if (colorTransform2 != null) {
        Rational[] rationals = new Rational[9];
        colorTransform2.copyElements(rationals, 0);
        for (int i = 0; i < 9; i++) {
          mXYZToCamera[i] = (double)rationals[i].getNumerator()/(double)rationals[i].getDenominator();
        }
      }

      Integer hardwareLevel = mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
      if(hardwareLevel != null) {
        mHardwareLevel = hardwareLevel;
      }

      // RAW_SENSOR output is recorded only when the device also lists the RAW capability; without
      // it, that format is skipped below.
      int[] capabilities = mCameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
      boolean hasRAWCapabilities = false;
      if(capabilities != null) {
        for (int capability : capabilities) {
          if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW) {
            hasRAWCapabilities = true;
          }
        }
      }

      // Defaults to 90 degrees when absent, and is used only to choose the YUV preview size.
      Integer sensorOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      if (sensorOrientation == null) {
        sensorOrientation = 90;
      }

      StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      if(map != null) {
        // Only RAW_SENSOR (with the RAW capability), JPEG, HEIC and YUV_420_888 add an entry, and
        // every other format is ignored.
        for (int format : map.getOutputFormats()) {
          Size[] sizes = map.getOutputSizes(format);
          if ((sizes == null) || (sizes.length == 0)) {
            continue;
          }
          // Sorts by pixel count, largest first, so sizes[0] is the highest resolution; for
          // example, 4000x3000 (12,000,000 pixels) sorts ahead of 1920x1080 (2,073,600).
          Arrays.sort(sizes, new Comparator<Size>() {
            @Override public int compare(Size s1, Size s2) {
              return Integer.signum(s2.getWidth()*s2.getHeight() - s1.getWidth()*s1.getHeight());
            }});

          if ( (format == ImageFormat.RAW_SENSOR) && hasRAWCapabilities) {
            mOutputFormats.add(new OutputFormatInfo(format, sizes[0], OutputFormatRAW));
          } else if(format == ImageFormat.JPEG) {
            // The largest JPEG size is also kept for jpegSize(), which stays null when JPEG is not
            // offered.
            mJPEGSize = sizes[0];
            mOutputFormats.add(new OutputFormatInfo(format, sizes[0], OutputFormatJPEG));
          } else if(format == ImageFormat.HEIC) {
            mOutputFormats.add(new OutputFormatInfo(format, sizes[0], OutputFormatHEIC));
          } else if(format == ImageFormat.YUV_420_888) {
            // The YUV entry takes the size returned by AndroidCameraManager.getPreviewSize for the
            // orientation, the largest size and the sorted list, rather than simply the largest.
            Size previewSize = AndroidCameraManager.getPreviewSize(sensorOrientation, sizes[0], sizes);
            mOutputFormats.add(new OutputFormatInfo(format, previewSize, OutputFormatYUVPreview));
          }
        }
      }

      // Keeps the smallest listed focal length; if none are listed, the field default of 1.0
      // remains.
      float[] focalLengths = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
      if(focalLengths != null && focalLengths.length > 0) {
        mMinFocalLength = focalLengths[0];
        for (float f: focalLengths) {
          mMinFocalLength = Math.min(f, mMinFocalLength);
        }
      }

      mPhysicalSensorSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  String id() {
    return mCameraID;
  }

  /**
   * This class always reports a single physical device, and physicalCameraIds likewise returns
   * only this camera's id.
   */
  public boolean isLogicalDevice() { return false; }

  public Size jpegSize() {
    return mJPEGSize;
  }
  public CameraCharacteristics cameraCharacteristics() {
    return mCameraCharacteristics;
  }
  public Rect sensorArraySize() { return mSensorArraySize; }

  /**
   * Builds an ordered list of the modes matching the requested app mode, followed by
   * continuous-picture, continuous-video and auto as fallbacks, and returns the first one the
   * device lists. Locked maps to AUTO like Auto, and an unknown input goes straight to the
   * fallbacks. Example: FocusModeManual on a device listing only AUTO and CONTINUOUS_PICTURE tries
   * OFF, finds no match, and returns CONTINUOUS_PICTURE.
   */
  public int convertFocusMode(int inputFocusMode) {
    int afMode = -1;
    ArrayList<Integer> modesToTry = new ArrayList<>();
    switch (inputFocusMode) {
      case FocusModeLocked:
      case FocusModeAuto:
        modesToTry.add(CameraCharacteristics.CONTROL_AF_MODE_AUTO);
        break;
      case FocusModeContinuousAuto:
        modesToTry.add(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        modesToTry.add(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        break;
      case FocusModeManual:
        modesToTry.add(CameraCharacteristics.CONTROL_AF_MODE_OFF);
        break;
    }

    modesToTry.add(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
    modesToTry.add(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
    modesToTry.add(CameraCharacteristics.CONTROL_AF_MODE_AUTO);

    // The inner break stops scanning supported modes, and the outer break keeps the earliest hit,
    // so the order of modesToTry sets the priority.
    for (int testFocusMode : modesToTry) {
      for (int supportedFocusMode : mAFModes) {
        if (testFocusMode == supportedFocusMode) {
          afMode = supportedFocusMode;
          break;
        }
      }

      if (afMode != -1) {
        break;
      }
    }

    // Fall back to the first supported mode
    if(afMode == -1) { afMode = mAFModes[0]; }

    return afMode;
  }

  public boolean isDistanceIsDiopter() { return mIsFocusDistanceDiopter; }
  public float minFocusDistance() { return mMinFocusDistance; }
  public float maxFocusDistance() { return mMaxFocusDistance; }
  /**
   * A zero minimum focus distance, including the default used when the key is missing, marks the
   * lens as fixed focus.
   */
  public boolean isFixedFocus() {return mMinFocusDistance == 0.f; }

  /**
   * Auto, continuous and locked requests ask for an AE mode that carries the flash choice:
   * always-flash for FlashModeOn, auto-flash for FlashModeAuto, and plain ON for any other flash
   * value. Any manual request asks for OFF. ON and then OFF follow as fallbacks, so Auto with
   * FlashModeAuto on a device without auto-flash returns ON.
   */
  public int convertExposureMode(int inputExposureMode, int inputFlashMode) {
    int exposureMode = -1;
    ArrayList<Integer> modesToTry = new ArrayList<>();
    switch (inputExposureMode) {
      case ExposureModeContinuousAuto:
      case ExposureModeLocked:
      case ExposureModeAuto:
        // Auto exposure modes carry the flash setting
        if (inputFlashMode == FlashModeOn) {
          modesToTry.add(CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        } else {
          if (inputFlashMode == FlashModeAuto) {
            modesToTry.add(CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH);
          } else {
            modesToTry.add(CameraCharacteristics.CONTROL_AE_MODE_ON);
          }
        }
        break;
      case ExposureModeManualShutter:
      case ExposureModeManualISO:
      case ExposureModeManual:
        modesToTry.add(CameraCharacteristics.CONTROL_AE_MODE_OFF);
        break;
    }

    modesToTry.add(CameraCharacteristics.CONTROL_AE_MODE_ON);
    modesToTry.add(CameraCharacteristics.CONTROL_AE_MODE_OFF);

    for (int testExposureMode : modesToTry) {
      for (int supportedExposureMode : mAEModes) {
        if (testExposureMode == supportedExposureMode) {
          exposureMode = supportedExposureMode;
          break;
        }
      }

      if (exposureMode != -1) {
        break;
      }
    }

    // Fall back to the first supported mode
    if (exposureMode == -1) {
      exposureMode = mAEModes[0];
    }

    return exposureMode;
  }

  /**
   * A missing hardware level leaves the LEGACY default in place, so this returns false in that
   * case.
   */
  public boolean needsAEPreCapture() { return mHardwareLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY; }

  public Rational exposureStep() { return mExposureStep; }
  public double minExposure() { return mMinExposure; }
  public double maxExposure() { return mMaxExposure; }

  public int minISO() { return mMinISO; }
  public int maxISO() { return mMaxISO; }
  public long minShutterSpeed() { return mMinShutterSpeed; }
  public long maxShutterSpeed() { return mMaxShutterSpeed; }

  /**
   * Manual asks for AWB OFF and continuous auto asks for AUTO. AUTO and then OFF are appended as
   * fallbacks, the first one the device lists wins, and otherwise the device's first listed mode
   * is used.
   */
  public int convertWhiteBalanceMode(int inputWhiteBalanceMode) {
    int whiteBalanceMode = -1;
    ArrayList<Integer> modesToTry = new ArrayList<>();
    switch (inputWhiteBalanceMode) {
      case WhiteBalanceModeManual:
        modesToTry.add(CameraCharacteristics.CONTROL_AWB_MODE_OFF);
        break;
      case WhiteBalanceModeContinuousAuto:
        modesToTry.add(CameraCharacteristics.CONTROL_AWB_MODE_AUTO);
        break;
    }

    modesToTry.add(CameraCharacteristics.CONTROL_AWB_MODE_AUTO);
    modesToTry.add(CameraCharacteristics.CONTROL_AWB_MODE_OFF);


    for (int testWhiteBalanceMode : modesToTry) {
      for (int supportedWhiteBalanceMode : mAWBModes) {
        if (testWhiteBalanceMode == supportedWhiteBalanceMode) {
          whiteBalanceMode = testWhiteBalanceMode;
          break;
        }
      }

      if (whiteBalanceMode != -1) {
        break;
      }
    }

    // Fall back to the first supported mode
    if (whiteBalanceMode == -1) {
      whiteBalanceMode = mAWBModes[0];
    }

    return whiteBalanceMode;
  }

  /**
   * Returns the cached row-major 3x3 array itself, so a caller writing into it changes what later
   * calls see.
   */
  public double[] XYZToCamera() { return mXYZToCamera; }

  public int hardwareLevel() { return mHardwareLevel; }

  public ArrayList<OutputFormatInfo> outputFormats() { return mOutputFormats; }

  public String[] physicalCameraIds() { return new String[] { mCameraID }; }

  /**
   * Compares the app's ranking rather than the raw camera2 constants, whose values do not follow
   * capability order (LEGACY's value is above FULL's). Example: a LEVEL_3 device ranks 3, so a
   * request for FULL (1) passes.
   */
  public boolean isHardwareLevelSupported(int level) {
    return AndroidCamera.standardHardwareLevel(level) <= AndroidCamera.standardHardwareLevel(mHardwareLevel);
  }

  public float minFocalLength() { return mMinFocalLength; }

  /**
   * Requires a movable lens, at least FULL level, and a positive AF region count read fresh from
   * the characteristics; a missing count means unsupported.
   */
  public boolean isFocusRectSupported() {
    Integer maxRegionsAF = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
    return !isFixedFocus() && isHardwareLevelSupported(kONCameraHardwareLevelFull) && maxRegionsAF != null && maxRegionsAF > 0;
  }

  public boolean isFocusDistanceSupported() {
    return !isFixedFocus() && isHardwareLevelSupported(kONCameraHardwareLevelFull);
  }

  public boolean isExposureRectSupported() {
    Integer maxRegionsAE = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
    return isHardwareLevelSupported(kONCameraHardwareLevelFull) && maxRegionsAE != null && maxRegionsAE > 0;
  }

  /**
   * Manual exposure depends only on the device listing AE mode OFF, not on the hardware level.
   */
  public boolean isManualExposureSupported() {
    for(int aeMode : mAEModes) {
      if(aeMode == CameraCharacteristics.CONTROL_AE_MODE_OFF) {
        return true;
      }
    }
    return false;
  }

  public boolean isManualWhiteBalanceSupportd() {
    return isHardwareLevelSupported(kONCameraHardwareLevelFull);
  }

  /**
   * An unknown level maps to Invalid (-3), which ranks below every known level in
   * isHardwareLevelSupported.
   */
  public static int standardHardwareLevel(int cameraHardwareLevel) {
    if(cameraHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL) {
      return kONCameraHardwareLevelExternal;
    } else if(cameraHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
      return kONCameraHardwareLevelLegacy;
    } else if(cameraHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
      return kONCameraHardwareLevelLimited;
    } else if(cameraHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
      return kONCameraHardwareLevelFull;
    } else if(cameraHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
      return kONCameraHardwareLevel3;
    }
    return kONCameraHardwareLevelInvalid;
  }

  private String mCameraID;
  private CameraCharacteristics mCameraCharacteristics;
  /**
   * Default kept when the device lists no focal lengths.
   */
  private float mMinFocalLength = 1.0f;
  private SizeF mPhysicalSensorSize = null;
  private Size mJPEGSize = null;
  private Rect mSensorArraySize;

  // Focus related properties
  private int[] mAFModes;
  private boolean mIsFocusDistanceDiopter = false;
  private float mMinFocusDistance = 0.f;
  private float mMaxFocusDistance = 0.f;

  // AE related properties
  private int[] mAEModes;
  private double mMinExposure = 0.0;
  private double mMaxExposure = 0.0;
  private Rational mExposureStep;
  private int mMinISO = 600;
  private int mMaxISO = 600;
  private long mMinShutterSpeed;
  private long mMaxShutterSpeed;

  private int[] mAWBModes;
  private double[] mXYZToCamera;
  /**
   * Stays LEGACY when the hardware level key is absent.
   */
  private int mHardwareLevel = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
  /**
   * Filled only by the constructor, with at most one entry per recognized format on each pass over
   * the map.
   */
  private ArrayList<OutputFormatInfo> mOutputFormats = new ArrayList<>();

  // ------ static ----------
  // Direction of one of the cameras on the device.
  public static final int DirectionFront = 0;
  public static final int DirectionBack = 1;
  public static final int DirectionExternal = 3;

  // Output formats
  public static final int OutputFormatUnknown = 0x80000000;
  /**
   * Each format occupies its own bit, while Unknown uses the sign bit.
   */
  public static final int OutputFormatJPEG = 0x00000001;
  public static final int OutputFormatDNG = 0x00000002;
  public static final int OutputFormatRAW = 0x00000004;
  public static final int OutputFormatHEIC = 0x00000008;
  public static final int OutputFormatYUVPreview = 0x00000010;  // Planar Preview Format

  // Focus modes.
  public static final int FocusModeLocked = 0;
  public static final int FocusModeAuto = 1;
  public static final int FocusModeContinuousAuto = 2;
  public static final int FocusModeManual = 3;

  // Exposure Modes
  public static final int ExposureModeContinuousAuto = 0;
  public static final int ExposureModeLocked = 4;
  public static final int ExposureModeManual = 3;
  public static final int ExposureModeManualISO = 2;
  public static final int ExposureModeManualShutter = 1;
  public static final int ExposureModeAuto = 8;

  // Flash modes
  public static final int FlashModeOn = 0;
  public static final int FlashModeOff = 1;
  public static final int FlashModeAuto = 2;
  public static final int FlashModeFake = 3 ;

  // WhiteBalance Modes
  public static final int WhiteBalanceModeManual = 0;
  public static final int WhiteBalanceModeContinuousAuto = 1;

  // Hardware Levels (see CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_XXX)
  public static final int kONCameraHardwareLevelExternal = -2;
  public static final int kONCameraHardwareLevelLegacy = -1;
  public static final int kONCameraHardwareLevelLimited = 0;
  public static final int kONCameraHardwareLevelFull = 1;
  public static final int kONCameraHardwareLevel3 = 3;
  public static final int kONCameraHardwareLevelInvalid = -3;
}
