/*
 * Opens a firmware image read-only, parses its header during construction and then serves
 * partition data in fixed 512-byte packages. The header holds four 4-byte fields (a magic that
 * must start with "OTA", SDK version, case version and an encoded date), then a partition-count
 * byte, 7 skipped bytes and an 8-byte module number. After these comes one 16-byte entry per
 * partition: ID, size and offset of 4 bytes each, a 2-byte checksum and 2 reserved bytes. Each
 * entry becomes a FirmwarePart whose maximum size comes from UpdatePartConfig. readPackage and
 * getPartPackageCount look partitions up in that parsed list by ID, and close releases the file
 * handle.
 */
package firmware;

import android.util.Log;

import com.actions.ibluz.ota.updater.UpdatePartConfig;

import util.convert.ByteArrayReader;
import util.convert.DateBytesDecoder;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FirmwareReader implements FirmwareSource {

    private final UpdatePartConfig updatePartConfig;
    private final String TAG = FirmwareReader.class.getSimpleName();
    /**
     * Keyed by the low byte of each partition ID; a repeated ID replaces the earlier entry here,
     * while the list below keeps both.
     */
    private HashMap<Byte,FirmwarePart> partMap = new HashMap<Byte,FirmwarePart>();
    /**
     * Header order; all lookups in this class scan this list.
     */
    private List<FirmwarePart> parts = new ArrayList<FirmwarePart>();

    private String magic;
    private String sdkVersion;
    private String caseVersion;
    private String date;
    private String moduleNum;

    /**
     * Each reader has its own handle and length, so close() closes only this reader's file.
     */
    public RandomAccessFile file;
    /**
     * Stays 0 if the file cannot be opened.
     */
    public long fileLength;		//单位是byte


    public FirmwareReader(String file, UpdatePartConfig updatePartConfig) {
        this.updatePartConfig = updatePartConfig;

        // Open errors are printed and swallowed. parseHeader then fails on the null handle, and
        // its own catch leaves the part list empty.
        try {
            this.file = new RandomAccessFile(file, "r");
            this.fileLength = this.file.length();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        parseHeader();
    }

    @Override
    public byte[] readPackage(byte pid, short index) {
        // Every package is 512 bytes. A short read at end of file leaves the tail of the array
        // zero, and a last package can include bytes that lie past the partition's end.
        byte[] packageData = new byte[512];
        try {
            int offset = getPartOffset(pid);
            // For example, index 3 of a partition at offset 1024 seeks to 1024 + 3 * 512 = 2560.
            // An unknown pid gives offset 0, the start of the file.
            file.seek(offset + index * 512);
            file.read(packageData);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return packageData;
    }

    @Override
    public int getPartPackageCount(byte pid) {
        int num = 0;
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).getId() == pid) {
                int size = parts.get(i).getSize();
                // Rounds up, so a size of 1300 gives 3 packages. An unknown pid gives 0, and when
                // an ID repeats, the last entry wins.
                num = (int) Math.ceil(size * 1.0 / 512.0);
            }
        }
        return num;
    }

    private int getPartOffset(byte pid) {
        int offset  = 0;
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).getId() == pid) {
                offset  = parts.get(i).getOffset();
            }
        }
        return offset;
    }

    @Override
    public void close() {
        try{
            if(file != null)
            {
                file.close();
            }
        }catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    private void parseHeader() {//initFirmwarePart
        int position = 0;
        try {
            byte[] buf = new byte[4];
            file.seek(position);
            file.read(buf);
            magic = new String(buf, "GB2312");
            Log.i(TAG, "initFirmwarePart:magic " + magic);
            // Only the first three of the four decoded characters are checked. The thrown
            // exception is caught below, so construction still succeeds with no parts.
            if (!magic.substring(0, 3).equals("OTA")) {
                Log.i(TAG, "OTA:magic !mMagic.equals(\"OTA\") " + magic);
                throw new IllegalStateException("not valid firmware file");
            }
            position += buf.length;
            file.seek(position);
            file.read(buf);
            sdkVersion = new String(buf, "GB2312");
            Log.i(TAG, "initFirmwarePart: sdkVersion" + sdkVersion);
            position += buf.length;
            file.seek(position);
            file.read(buf);
            caseVersion = new String(buf, "GB2312");
            Log.i(TAG, "initFirmwarePart: caseVersion" + caseVersion);
            position += buf.length;
            file.seek(position);
            file.read(buf);
            // The date bytes go through DateBytesDecoder instead of a charset.
            date = DateBytesDecoder.decode(buf, 0, buf.length);
            Log.i(TAG, "initFirmwarePart:date " + date);
            position += buf.length;
            file.seek(position);
            // readByte is signed, so a count above 127 reads as negative and the partition loop
            // does not run.
            byte totalPart = file.readByte();
            Log.i(TAG, "initFirmwarePart:totalPart " + totalPart);
            position += 1;//1 Byte: total partitions

            // Skips 7 bytes so that the module number starts at byte 24.
            position += 7;
            byte[] bytes = new byte[8];//取前8字节，为项目名称
            file.seek(position);
            file.read(bytes);
            moduleNum = new String(bytes, "GB2312");
            Log.i(TAG, "initFirmwarePart: moduleNum" + moduleNum);
            position += bytes.length;

            // Entries start at byte 32 and are spaced 16 bytes apart.
            for (int i = 0; i < totalPart; i++) {
                byte[] buffer = new byte[4];
                file.seek(position);
                file.read(buffer);
                int partId = ByteArrayReader.readInt(buffer);
                position += buffer.length;
                Log.i(TAG, "initFirmwarePart:partId " + (byte)partId);
                file.seek(position);
                file.read(buffer);
                int partSize = ByteArrayReader.readInt(buffer);
                position += buffer.length;
                Log.i(TAG, "initFirmwarePart:partSize " + partSize);
                file.seek(position);
                file.read(buffer);
                int partOffset = ByteArrayReader.readInt(buffer);
                position += buffer.length;
                Log.i(TAG, "initFirmwarePart:partOffset " + partOffset);
                byte[] temp = new byte[2];
                file.seek(position);
                file.read(temp);
                short partCheckSum = ByteArrayReader.readShort(temp);
                position += temp.length;
                Log.i(TAG, "initFirmwarePart:partCheckSum " + partCheckSum);
                // Skipping the 2 reserved bytes keeps each entry 16 bytes long.
                position += 2;//Reserved
                // The ID is narrowed to a byte. The maximum size is 0 when the config has no such
                // partition.
                FirmwarePart updatePart = new FirmwarePart((byte) partId, partSize, updatePartConfig.getPartMaxSize(partId), partOffset, partCheckSum);
                partMap.put((byte)partId, updatePart);
                parts.add(updatePart);
            }

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public List<FirmwarePart> getParts() {
        // Returns the internal list itself, so callers see and can change the parsed parts.
        return parts;
    }

    public String getCaseVersion() {
        return caseVersion;
    }

    public String getModuleNum() {
        return moduleNum;
    }

    @Override
    public boolean hasPart(byte pid) {
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).getId() == pid) {
                return true;
            }
        }
        return false;
    }


}
