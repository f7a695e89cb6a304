/*
 * Holds the audio capabilities of a USB device, meaning channel counts and sample rates for
 * playback and capture, plus its names and vendor and product ids, built by three static factories
 * from different sources. One reads the ALSA proc files for a card and device pair, parsing stream
 * sections with getRates and hex ids from the usbid file. Another copies names and ids from a
 * UsbDevice and sets fixed formats. The third takes formats from AudioDeviceInfo objects and names
 * and ids from the UsbDevice whose product name matches. The factories write the private fields
 * directly, and mHasSource is true only when a factory found or assumed capture data.
 */
package com.zalsalin.voice.dvcl;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This structure is used to store USB attached device's information.
 */
class OpenSlesUsbDevice {
    /**
     * Path pieces joined by the first factory: card 1 and device 0 give /proc/asound/card1/stream0
     * and /proc/asound/card1/usbid.
     */
    private static final String PATH_CARD = "/proc/asound/card";
    private static final String PATH_DEV = "/stream";
    private static final String PATH_VEN_PROD = "/usbid";
    /**
     * Destination device supported playback channels
     */
    private int[] mPlaybackChannels;
    /**
     * Destination device supported playback rates
     */
    private int[] mPlaybackRates;
    /**
     * Source device supported capture channels
     */
    private int[] mCaptureChannels;
    /**
     * Source device supported capture rates
     */
    private int[] mCaptureRates;
    /**
     * Vendor ID.
     */
    private int mVendorId;
    /**
     * Product ID.
     */
    private int mProductId;
    /**
     * Revision number.
     */
    private short mBCDDevice;
    /**
     * Manufacturer name.
     */
    private String mManufacturer;
    /**
     * Product name.
     */
    private String mProduct;
    /**
     * Indicates weather audio input device is present or not.
     */
    private boolean mHasSource = false;

    /**
     * Getters return the stored arrays themselves, not copies; the proc-file factory leaves an
     * array null when its section or line was not found.
     */
    public int[] getPlaybackChannels() {
        return mPlaybackChannels;
    }

    public int[] getPlaybackRates() {
        return mPlaybackRates;
    }

    public int[] getCaptureChannels() {
        return mCaptureChannels;
    }

    public int[] getCaptureRates() {
        return mCaptureRates;
    }

    /**
     * Stays 0 when no id was read or the value could not be parsed.
     */
    public int getVendorId() {
        return mVendorId;
    }

    public int getProductId() {
        return mProductId;
    }

    /**
     * Product revision information.
     *
     * @return product revision number
     */
    public short getDeviceRevision() {
        return mBCDDevice;
    }

    /**
     * No factory sets the revision, so it stays 0 until this setter is called.
     */
    public void setDeviceRevision(short revision) { mBCDDevice = revision; };

    public String getManufacturerName() {
        return mManufacturer;
    }

    public String getProductName() {
        return mProduct;
    }

    public boolean hasSource() {
        return mHasSource;
    }

    /**
     * Creates a instance of {@link OpenSlesUsbDevice} based on audio settings
     *
     * @param card   card index number
     * @param device device index number
     * @return новое устройство {@link OpenSlesUsbDevice} or null
     */
    public static OpenSlesUsbDevice getUsbAudioDevice(int card, int device) {
        // A missing stream file makes the factory return null before anything else is read.
        File streamFile = new File(PATH_CARD + card + PATH_DEV + device);
        if (!streamFile.exists()) {
            return null;
        }

        String manufacturer = null;
        String product = null;

        int[] playbackChannels = null;
        int[] playbackRates = null;
        int[] captureChannels = null;
        int[] captureRates = null;

        OpenSlesUsbDevice usbDevice = new OpenSlesUsbDevice();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(streamFile));
            String line = null;

            // The first line holds the names: manufacturer is the text before the first space,
            // product the text from there to the first " at". For "Acme USB Headset at usb-1" that
            // gives "Acme" and "USB Headset"; if either marker is absent both stay null.
            line = reader.readLine();
            if (line != null) {
                int index = line.indexOf(" ");
                if (index != -1) {
                    int at = line.indexOf(" at");
                    if (at != -1) {
                        manufacturer = line.substring(0, index);
                        product = line.substring(index + 1, at);
                    }
                }
            }

            // Scans the rest of the file; a line with Playback: or Capture: opens an inner loop
            // that reads Channels: lines until a Rates: line or the end of the file. Later
            // sections overwrite values from earlier ones of the same kind.
            do {
                line = reader.readLine();
                if (line != null) {
                    if (line.indexOf("Playback:") != -1) {
                        do {
                            line = reader.readLine();
                            if (line != null) {
                                if (line.indexOf("Channels:") != -1) {
                                    // The count is the text after the first space following
                                    // Channels:, so "    Channels: 2" gives 2.
                                    int at = line.indexOf(" ", line.indexOf("Channels:"));
                                    String channels = line.substring(at + 1);
                                    try {
                                        int countChannels = Integer.parseInt(channels);
                                        playbackChannels = new int[]{countChannels};
                                    } catch (NumberFormatException nfe) {
                                        // keep the previous value
                                    }
                                } else if (line.indexOf("Rates:") != -1) {
                                    // Keeps the space and everything after it and lets getRates
                                    // split it; the Rates: line ends the section.
                                    int at = line.indexOf(" ", line.indexOf("Rates:"));
                                    String rates = line.substring(at);
                                    playbackRates = getRates(rates);
                                    break;
                                }
                            } else {
                                // End of file inside a section: the outer loop then reads null too
                                // and stops.
                                break;
                            }
                        } while (true);
                    } else if (line.indexOf("Capture:") != -1) {
                        do {
                            line = reader.readLine();
                            if (line != null) {
                                if (line.indexOf("Channels:") != -1) {
                                    int at = line.indexOf(" ", line.indexOf("Channels:"));
                                    String channels = line.substring(at + 1);
                                    try {
                                        int countChannels = Integer.parseInt(channels);
                                        captureChannels = new int[]{countChannels};
                                    } catch (NumberFormatException nfe) {
                                        // keep the previous value
                                    }
                                } else if (line.indexOf("Rates:") != -1) {
                                    int at = line.indexOf(" ", line.indexOf("Rates:"));
                                    String rates = line.substring(at);
                                    captureRates = getRates(rates);
                                    break;
                                }
                            } else {
                                break;
                            }
                        } while (true);
                    }
                } else {
                    break;
                }
            } while (true);

            usbDevice.mManufacturer = manufacturer;
            usbDevice.mProduct = product;
            usbDevice.mCaptureChannels = captureChannels;
            usbDevice.mCaptureRates = captureRates;
            usbDevice.mPlaybackChannels = playbackChannels;
            usbDevice.mPlaybackRates = playbackRates;

            // A source counts as present only when both capture channels and capture rates were
            // parsed.
            if (captureChannels != null &&
                    captureRates != null) {
                usbDevice.mHasSource = true;
            }

            reader.close();
        } catch (IOException e) {
            // Any read failure discards what was parsed and returns null.
            return null;
        }

        int vendor = 0;
        int product_id = 0;

        File vendorProductFile = new File(PATH_CARD + card + PATH_VEN_PROD);
        // The usbid file is optional; without it the device is returned with vendor and product
        // ids 0.
        if (!vendorProductFile.exists()) {
            return usbDevice;
        } else {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(vendorProductFile));
                String line = reader.readLine();
                if (line != null) {
                    // Expects vendor:product in hex, so "1234:abcd" gives vendor 4660 and product
                    // 43981; a line without a colon leaves both ids 0.
                    int index = line.indexOf(":");
                    if (index != -1) {
                        String vendorHex = line.substring(0, index);
                        String productHex = line.substring(index + 1);
                        try {
                            vendor = Integer.parseInt(vendorHex, 16);
                        } catch (NumberFormatException e) {
                            // Each half falls back to 0 on its own when it is not valid hex.
                            vendor = 0;
                        }

                        try {
                            product_id = Integer.parseInt(productHex, 16);
                        } catch (NumberFormatException e) {
                            product_id = 0;
                        }

                        usbDevice.mVendorId = vendor;
                        usbDevice.mProductId = product_id;

                    }
                }

                reader.close();
            } catch (IOException e) {
                // A read failure here returns null even though the stream file was already parsed.
                return null;
            }
        }
        return usbDevice;
    }

    /**
     * Creates a instance of {@link OpenSlesUsbDevice} based on
     * {@link UsbDevice}
     *
     * @param device {@link UsbDevice}
     * @return new {@link OpenSlesUsbDevice}
     */
    @TargetApi(21)
    public static OpenSlesUsbDevice getUsbAudioDevice(UsbDevice device) {
        // Manufacturer and product names and ids come from the UsbDevice; every device built here
        // reports a source, whether or not it has an input.
        OpenSlesUsbDevice usbDevice = new OpenSlesUsbDevice();

        usbDevice.mManufacturer = device.getManufacturerName();
        usbDevice.mProduct = device.getProductName();

        // fixed stereo 32 kHz defaults for capture and playback
        usbDevice.mCaptureChannels = new int[]{2};
        usbDevice.mCaptureRates = new int[]{32000};
        usbDevice.mHasSource = true;

        usbDevice.mPlaybackChannels = new int[]{2};
        usbDevice.mPlaybackRates = new int[]{32000};

        usbDevice.mVendorId = device.getVendorId();
        usbDevice.mProductId = device.getProductId();

        return usbDevice;
    }

    /**
     * Creates a instance of {@link OpenSlesUsbDevice} based on
     * {@link AudioDeviceInfo} and list of {@link UsbDevice}
     *
     * @param playbackDeviceInfo {@link AudioDeviceInfo}
     * @return new {@link OpenSlesUsbDevice}
     */
    @TargetApi(23)
    public static OpenSlesUsbDevice getUsbAudioDevice(AudioDeviceInfo playbackDeviceInfo,
                                                      AudioDeviceInfo captureDeviceInfo,
                                                      List<UsbDevice> usbDevices) {
        OpenSlesUsbDevice usbDevice = new OpenSlesUsbDevice();

        // The loop keeps the last UsbDevice whose product name occurs, ignoring case, inside the
        // playback device's product name: "My USB Headset" matches a UsbDevice named "usb
        // headset".
        usbDevice.mProduct = playbackDeviceInfo.getProductName().toString();
        UsbDevice usbDevice1 = null;

        for (UsbDevice device : usbDevices) {
            if (usbDevice.mProduct != null && device.getProductName() != null) {
                if (usbDevice.mProduct.toLowerCase().contains(device.getProductName().toLowerCase()))
                    usbDevice1 = device;
            }
        }

        // With no match the manufacturer is empty and both ids are 0.
        if (usbDevice1 != null) {
            usbDevice.mManufacturer = usbDevice1.getManufacturerName();
            usbDevice.mVendorId = usbDevice1.getVendorId();
            usbDevice.mProductId = usbDevice1.getProductId();
        } else {
            usbDevice.mManufacturer = "";
            usbDevice.mVendorId = 0;
            usbDevice.mProductId = 0;
        }

        // Capture data exists only with a capture AudioDeviceInfo, whose empty channel or rate
        // arrays are replaced by mono and 44100 Hz. A null capture info leaves empty arrays and
        // mHasSource false.
        if (captureDeviceInfo != null) {
            int[] captureChannelsCount = captureDeviceInfo.getChannelCounts();
            int[] captureRates = captureDeviceInfo.getSampleRates();
            if (captureChannelsCount.length == 0) {
                captureChannelsCount = new int[]{1};
            }

            if (captureRates.length == 0) {
                captureRates = new int[]{44100};
            }

            usbDevice.mCaptureChannels = captureChannelsCount;
            usbDevice.mCaptureRates = captureRates;
            usbDevice.mHasSource = true;
        } else {
            usbDevice.mCaptureChannels = new int[0];
            usbDevice.mCaptureRates = new int[0];
        }

        int[] playbackChannelsCount = playbackDeviceInfo.getChannelCounts();
        int[] playbackRates = playbackDeviceInfo.getSampleRates();
        // Playback defaults differ from capture: empty arrays become stereo and 44100 Hz.
        if (playbackChannelsCount.length == 0) {
            playbackChannelsCount = new int[]{2};
        }

        if (playbackRates.length == 0) {
            playbackRates = new int[]{44100};
        }

        usbDevice.mPlaybackChannels = playbackChannelsCount;
        usbDevice.mPlaybackRates = playbackRates;

        return usbDevice;
    }

    /**
     * Parsers an input String, which represents audio rates and contains numeric substrings,
     * separated by characters: ' ', ',', '.', '-'.
     *
     * @param ratesStr input string
     * @return array of rates as result of parsing process
     */
    private static int[] getRates(String ratesStr) {
        // Tokens split on space, comma, period and dash, and tokens that are not integers are
        // dropped, so " 8000 - 48000 (continuous)" gives [8000, 48000].
        StringTokenizer st = new StringTokenizer(ratesStr, " ,.-");

        List<Integer> rates = new ArrayList<>();

        while (st.hasMoreElements()) {
            try {
                int rate = Integer.parseInt((String) st.nextElement());
                rates.add(rate);
            } catch (NumberFormatException nfe) {
                // skip non-numeric tokens
            }
        }

        // Copies the list into an int array in parse order; with no numeric tokens the array is
        // empty, not null.
        int[] result = new int[rates.size()];
        for(int i=0;i<rates.size();i++) {
            result[i] = Integer.valueOf(rates.get(i));
        }

        return result;
    }

    @Override
    public String toString() {
        // Labels differ from the field names (mName for product, mHasMicrophone for the source
        // flag), and the ids and revision are left out.
        return "USBDevice{" +
                "mManufacturer=" + mManufacturer +
                ", mName='" + mProduct + '\'' +
                ", mHasMicrophone=" + mHasSource +
                ", mCaptureChannels=" + Arrays.toString(mCaptureChannels) +
                ", mCaptureRates=" + Arrays.toString(mCaptureRates) +
                ", mPlaybackChannels=" + Arrays.toString(mPlaybackChannels) +
                ", mPlaybackRates=" + Arrays.toString(mPlaybackRates) +
                '}';
    }
}
