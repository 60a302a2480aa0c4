/*
 * Tests LabelDriver's label cache, label files and legacy-file migration under Robolectric, with
 * only the SDK's application. bleLabel builds labels in memory from a RegionSet holding one
 * temperature and humidity setting and a fixed firmware payload. The driver writes through Room on
 * the app executors' disk thread, and some work passes through the main looper or the migrator's
 * pool. So tests call drainDisk after each write, idle the main looper where work is handed on,
 * and run database reads on a fresh thread through background. init clears the shared cache before
 * every test.
 */
package com.quadaria.label.driver.label;

import android.app.Application;
import android.os.Looper;

import androidx.room.Room;

import com.quadaria.label.driver.dao.LabelDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.executor.ExecutorsHolder;
import app.label.AbstractLabelSetting;
import app.label.ConfigInitializer;
import app.label.FirmwareInfoAdapter;
import app.label.LabelId;
import app.label.LabelFileCache;
import app.label.LabelImpl;
import app.label.LabelMigrator;
import app.setting.BlockList;
import app.setting.BootRegion;
import app.setting.IndexRegion;
import app.setting.RegionSet;
import app.setting.ThSetting;
import label.transfer.FirmwareInfoCommand;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK alone, without the app's App
public class LabelDriverTest {
    private Application context;
    private LabelManager manager;

    @Before
    public void init() {
        context = RuntimeEnvironment.getApplication();
        LabelDriver.INSTANCE.init(context);
        manager = LabelDriver.INSTANCE.getLabelManager();
        manager.clearCache(); // the driver is a singleton that outlives each test
    }

    @Test
    public void initPreparesFilesDatabaseAndDevices() throws Exception {
        // The driver and its caches are singletons: they keep the directories of the first init.
        assertEquals("labels", ConfigInitializer.INSTANCE.labelDirectory("probe").getParentFile().getName());
        // init must have registered a USB device.
        assertNotNull(LabelDriver.INSTANCE.getDevice(Device.TYPE_USB));
        File database = databaseFile();
        assertEquals("LabelsCache.db", database.getName());
        assertTrue(database.exists());
    }

    @Test
    public void cacheKeepsLabelsAcrossDatabaseInstances() throws Exception {
        LabelImpl label = bleLabel(1);
        String id = label.getId();
        manager.addLabel(label);
        // drainDisk waits for a task queued after the write, which the test relies on to know the
        // insert has finished before counting.
        drainDisk();
        assertEquals(1, (int) background(manager::getLabelCount));
        List<Label> labels = background(manager::getLabelList);
        assertEquals(id, labels.get(0).getId());
        assertNotNull(background(() -> manager.getLabel(id)));

        // A separate Room instance over the same file shows the label was written to disk, not
        // only kept in the manager's cache.
        LabelDatabase reopened = Room.databaseBuilder(context, LabelDatabase.class, databaseFile().getPath()).build();
        LabelImpl back = background(() -> reopened.getLabelCacheDao().getLabel(id));
        reopened.close();
        assertEquals(id, back.getId());
        // isBleLabel surviving the round trip shows the stored bytes rebuild the label's kind.
        assertTrue(back.isBleLabel());

        manager.removeLabel(id);
        // The main looper is idled before the disk is drained, so removal work posted to the
        // looper reaches the disk queue first.
        shadowOf(Looper.getMainLooper()).idle();
        drainDisk();
        assertEquals(0, (int) background(manager::getLabelCount));
        manager.addLabel(bleLabel(2));
        drainDisk();
        // clearCache must also drop the label added after the removal, leaving a count of 0.
        manager.clearCache();
        drainDisk();
        assertEquals(0, (int) background(manager::getLabelCount));
    }

    @Test
    public void recordedValuesAreReadBackFromTheLabelFile() throws Exception {
        manager.addLabel(bleLabel(3));
        drainDisk();
        LabelSetting setting = background(manager::getLabelList).get(0).getLabelSetting();
        // Two 4-byte records: temperature 0x1C11 and 0x157C, humidity 0x10 and 0x27 (raw units).
        ConfigInitializer.INSTANCE.write(setting.getFile(), new byte[]{0x1C, 0x11, 0x15, 0x7C, 0x10, 0x27, 0x0F, (byte) 0xA0}, true);
        ((AbstractLabelSetting) setting).flushThValues();
        ThValues values = setting.getThValues();
        assertArrayEquals(new float[]{25.0f, -5.5f}, values.getTempValues(ThValues.Type.CENTIGRADE), 0.001f);
        // Fahrenheit is Celsius times 9/5 plus 32: 25.0 gives 77.0 and -5.5 gives 22.1.
        assertArrayEquals(new float[]{77.0f, 22.1f}, values.getTempValues(ThValues.Type.FAHRENHEIT), 0.001f);
        assertArrayEquals(new int[]{55, 40}, values.getHumidityValues());
    }

    @Test
    public void migrationMovesLegacyFilesIntoTheLabelFileOnce() throws Exception {
        LabelImpl label = bleLabel(4);
        manager.addLabel(label);
        drainDisk();
        AbstractLabelSetting setting = (AbstractLabelSetting) label.getLabelSetting();
        // Legacy data sits in a directory named after the label id under the SDK directory, with
        // one file named after the setting's serial number.
        File legacy = new File(LabelFileCache.getInstance().getSdkDir(), label.getId());
        assertTrue(legacy.mkdirs());
        Files.write(new File(legacy, setting.requireThSetting().getSerialNumber()).toPath(), new byte[]{0x1C, 0x11, 0x15, 0x7C});
        migrate();
        // After migration the label file holds exactly the four legacy bytes, the legacy directory
        // is empty and the isMigrated preference records the migration as done.
        assertEquals(4, setting.getFile().length());
        assertEquals(0, legacy.listFiles().length);
        assertTrue(context.getSharedPreferences("driverTmRhMigrate", 0).getBoolean("isMigrated", false));
    }

    @Test
    public void aMigrationThatCannotCopyKeepsTheLegacyFilesForTheNextStart() throws Exception {
        LabelImpl label = bleLabel(6);
        manager.addLabel(label);
        drainDisk();
        AbstractLabelSetting setting = (AbstractLabelSetting) label.getLabelSetting();
        File legacy = new File(LabelFileCache.getInstance().getSdkDir(), label.getId());
        assertTrue(legacy.mkdirs());
        Files.write(new File(legacy, setting.requireThSetting().getSerialNumber()).toPath(), new byte[]{0x1C, 0x11, 0x15, 0x7C});
        // Deleting the file first lets mkdirs create a directory at its path.
        setting.getFile().delete();
        assertTrue(setting.getFile().mkdirs()); // the label file can't be written
        migrate();
        // A failed copy leaves the legacy file in place and the flag unset, so a later start can
        // try again.
        assertEquals(1, legacy.listFiles().length);
        assertFalse(context.getSharedPreferences("driverTmRhMigrate", 0).getBoolean("isMigrated", false));
    }

    @Test
    public void storedLabelWithoutLastUpdateGivesALastReadTime() {
        LabelImpl label = bleLabel(5);
        // Rebuilds the label from its stored byte fields with the last three arguments null, the
        // last update time among them.
        LabelImpl stored = new LabelImpl(label.getId(), label.getLabelIdBytes(), label.getBootRegionBytes(),
                label.getSaRegionBytes(), label.getUriBytes(), label.getFirmwareBytes(), label.getSettingBytes(),
                null, null, null);
        // getLabelLastReadTime must still give a value when no update time was stored.
        assertNotNull(stored.getLabelLastReadTime());
    }

    @Test
    public void storedLabelWithNoBlocksLoads() {
        // Same regions as bleLabel, but no setting block is added, so the stored copy has no
        // setting and getLabelSetting is null.
        RegionSet regions = new RegionSet();
        BootRegion boot = regions.createDefaultBootRegion();
        regions.createThsRegion(regions.createSiRegion(boot));
        byte[] firmware = {0x0A, 1, 2, 0, 0x20, 1, 0x2C, 0, 16, 1, 0, 1, 5, 0, 0, 0x6A};
        LabelImpl empty = new LabelImpl(regions, new LabelId(new byte[]{1, 0x12, 0x34, 0x56, 0x78, 6}), null,
                new FirmwareInfoAdapter(new FirmwareInfoCommand.Response(firmware)), null, null);
        LabelImpl stored = new LabelImpl(empty.getId(), empty.getLabelIdBytes(), empty.getBootRegionBytes(),
                empty.getSaRegionBytes(), empty.getUriBytes(), empty.getFirmwareBytes(), empty.getSettingBytes(),
                null, null, new java.util.Date());
        assertNull(stored.getLabelSetting());
    }

    private static LabelImpl bleLabel(int serial) {
        RegionSet regions = new RegionSet();
        BootRegion boot = regions.createDefaultBootRegion();
        BlockList settings = regions.createThsRegion(regions.createSiRegion(boot));
        // The setting block makes getLabelSetting non-null and gives the serial number that the
        // migration tests use as the legacy file name.
        ThSetting setting = new ThSetting("note".getBytes(), (short) 2, ThSetting.SETTING_MAX_LENGTH, false);
        settings.addBlock(new BlockList.Block(IndexRegion.Factory.createFirstPage(boot), setting));
        byte[] firmware = {0x0A, 1, 2, 0, 0x20, 1, 0x2C, 0, 16, 1, 0, 1, 5, 0, 0, 0x6A};
        // serial becomes the last LabelId byte, so each test works on a label with its own id.
        return new LabelImpl(regions, new LabelId(new byte[]{1, 0x12, 0x34, 0x56, 0x78, (byte) serial}), null,
                new FirmwareInfoAdapter(new FirmwareInfoCommand.Response(firmware)), null, null);
    }

    private File databaseFile() throws Exception {
        // Opening the writable database off the main thread creates the file if needed and gives
        // its path.
        return new File(background(() -> LabelDatabase.Companion.getInstance(context).getOpenHelper().getWritableDatabase().getPath()));
    }

    /**
     * Migrates as the driver's init does and waits until the migrator has handled every label of
     * the list, which the disk thread reads and the main looper hands on.
     */
    private void migrate() throws Exception {
        // migrate only starts the work. The label list is read on the disk thread, handed on
        // through the main looper and then given to the migrator's pool, so the three waits below
        // follow that order.
        LabelMigrator.INSTANCE.migrate(context);
        drainDisk();
        shadowOf(Looper.getMainLooper()).idle();
        ThreadPoolExecutor migrator = (ThreadPoolExecutor) LabelMigrator.INSTANCE.getExecutor();
        // Polls up to 50 times at 100 ms until the pool has completed every submitted task.
        // ThreadPoolExecutor's counts are approximate, so the assertion checks them once more.
        for (int i = 0; i < 50 && migrator.getCompletedTaskCount() < migrator.getTaskCount(); i++) {
            Thread.sleep(100);
        }
        assertEquals(migrator.getTaskCount(), migrator.getCompletedTaskCount());
    }

    private static void drainDisk() throws Exception {
        // A latch counted down by a task queued on the disk executor shows the earlier disk tasks
        // have run, relying on that executor running its tasks one after another. The wait is
        // bounded at 20 seconds.
        CountDownLatch done = new CountDownLatch(1);
        ExecutorsHolder.INSTANCE.getAppExecutors().getDiskIO().execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /**
     * Runs the call on a new thread and waits up to 20 seconds, because Room rejects queries on
     * the main thread, which under Robolectric is the test thread.
     */
    private static <T> T background(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get(20, TimeUnit.SECONDS);
    }
}
