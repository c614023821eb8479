/*
 * Tests IuPluginExecutor against the in-memory database that the DB stub opens. Each test builds
 * demo bills with InspectDemo, runs one inspection unit through run(), then reads that unit's log
 * entry and its error rows back by SQL. run() keeps the context, so entryId(), errors() and
 * logEntry() look up the log entry of the latest run; a test that needs the entry before running
 * sets the context itself first. The nested plugins record, terminate or return null, which drives
 * the executor's single, batch, broadcast and AlgoX paths.
 */
package kd.mpscmm.msbd.algox.business.logicsexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import demo.InspectDemo;
import demo.QtyPlugin;
import demo.QtySelfPlugin;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ShardingUtil;
import kd.mpscmm.msbd.algox.business.function.input.InspectCustomizedInput;
import kd.mpscmm.msbd.algox.common.info.InspectExtExecutorInfo;
import kd.mpscmm.msbd.algox.common.util.InspectUnitContext;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

class IuPluginExecutorTest {

    /** Records the bill ids of each call. */
    public static class Recorder extends QtyPlugin {
        /**
         * Static and shared by every test in the JVM, so each test that asserts on it clears it
         * first.
         */
        static final List<List<Object>> CALLS = new ArrayList<>();

        @Override
        public List<OperateErrorInfo> exeInspectUnitExtPlugin(DynamicObject[] bizDataArray) {
            // Keeps the primary keys of the bills handed over in one call, in call order, so a
            // test can see how the executor cut the bills into calls.
            CALLS.add(Arrays.stream(bizDataArray).map(DynamicObject::getPkValue).collect(Collectors.toList()));
            return super.exeInspectUnitExtPlugin(bizDataArray);
        }
    }

    /** Terminates the unit while it runs its first call. */
    public static class Terminator extends QtyPlugin {
        @Override
        public List<OperateErrorInfo> exeInspectUnitExtPlugin(DynamicObject[] bizDataArray) {
            // There is no where clause, so every log entry row gets running status D, and the
            // tests expect the executor to see the unit as terminated.
            DB.execute(DBRoute.of("scm"), "update t_msbd_inspectlogentry set fruningstatus='D'");
            return super.exeInspectUnitExtPlugin(bizDataArray);
        }
    }

    /** Takes whole bills, finds nothing and returns null. */
    public static class Silent extends QtyPlugin {
        @Override
        public void beginInspectOperation(InspectOptionInfo option) {
        }

        @Override
        public List<OperateErrorInfo> exeInspectUnitExtPlugin(DynamicObject[] bizDataArray) {
            return null;
        }
    }

    /** Runs itself, finds nothing and returns null. */
    public static class SilentSelf extends QtySelfPlugin {
        @Override
        public List<OperateErrorInfo> exeInspectUnitExtPlugin() {
            return null;
        }
    }

    private InspectUnitContext context;

    private InspectExtExecutorInfo run(InspectUnitContext context, String partition, String... plugins) {
        // Stored so that the query helpers below read the log entry of this run and not of an
        // earlier one.
        this.context = context;
        return new IuPluginExecutor(context).executeUnitLogic(InspectDemo.unit(partition, plugins), new ArrayList<>());
    }

    private InspectExtExecutorInfo run(long batchMaxNum, String... plugins) {
        // A plain context: the given batch size, 0 as the second setting, no broadcast shard and
        // false, with no partition field.
        return run(InspectDemo.context(batchMaxNum, 0, null, false), null, plugins);
    }

    /** The log entry's error rows as "fseq:bill". */
    private List<String> errors() {
        List<String> errors = new ArrayList<>();
        // Ordered by fseq so that the expected lists compare in sequence order; a null bill id
        // prints as null.
        DB.queryDataSet("test", DBRoute.of("scm"), "select fseq,fobjid from t_msbd_inspectlogentry_e where fentryid=? order by fseq",
                entryId()).forEach(row -> errors.add(row.get(0) + ":" + row.get(1)));
        return errors;
    }

    private Long entryId() {
        return context.getLogEntryIdInspectId().get(InspectDemo.UNIT_ID);
    }

    private Object logEntry(String column) {
        return DB.queryDataSet("test", DBRoute.of("scm"), "select " + column + " from t_msbd_inspectlogentry where fentryid=?", entryId()).next().get(0);
    }

    private static void assertResult(InspectExtExecutorInfo info, int bills, int entries, int isAlgoX) {
        // Compared as one list so that a failure shows all three counts at once.
        assertEquals(Arrays.asList(bills, entries, isAlgoX), Arrays.asList(info.getTotalBillNum(), info.getTotalBillEntryNum(), info.getIsAlgoX()));
    }

    @Test
    void selfRunSavesItsErrorsAfterTheRowsAlreadyThere() {
        InspectDemo.makeData(5, 2, "2,4");
        context = InspectDemo.context(0, 0, null, false);
        // Seeds an error row at fseq 3 under this unit's log entry, whose id the context built
        // just before already holds.
        DB.execute(DBRoute.of("scm"), "insert into t_msbd_inspectlogentry_e(fdetailid,fentryid,fseq) values(?,?,3)", DB.genLongId("t"), entryId());
        assertResult(run(context, null, "demo.QtySelfPlugin"), 2, 4, 0);
        // The self plugin's four rows, one per entry of bills 2 and 4, must continue from fseq 4,
        // after the seeded row.
        assertEquals(Arrays.asList("3:null", "4:2", "5:2", "6:4", "7:4"), errors());

        InspectDemo.makeData(2, 6000, "1,2");
        // Two bills of 6000 entries, both flagged, so each of the two plugins could flag all 12000
        // rows; the test expects 20000 errors saved in total.
        assertResult(run(0, "demo.QtySelfPlugin", "demo.QtyPlugin"), 4, 22000, 0);
        assertEquals(20000, errors().size());
    }

    @Test
    void singleRunGivesBillsOrRowsToThePlugin() {
        InspectDemo.makeData(5, 2, "2,4");
        // Five bills of two entries each; bills 2 and 4 are flagged, which gives one error row per
        // entry.
        assertResult(run(0, "demo.QtyPlugin"), 5, 10, 0);
        assertEquals(Arrays.asList("1:2", "2:2", "3:4", "4:4"), errors());
        // The DataSet-based plugin must produce the same rows as the bill-based one.
        assertResult(run(0, "demo.QtyDataSetPlugin"), 5, 10, 0);
        assertEquals(Arrays.asList("1:2", "2:2", "3:4", "4:4"), errors());
    }

    @Test
    void singleRunCutsAtTenThousandEntriesAndKeepsTenThousandErrors() {
        InspectDemo.makeData(4, 3000, "");
        DB.execute(DBRoute.of("scm"), "insert into msbd_demobill values(5,'DEMO5',2)");
        // Bill 5 gets 10000 entries of its own, against 3000 for each of bills 1 to 4.
        DB.execute(DBRoute.of("scm"), "insert into msbd_demobill_billentry select 100000+x,5,1 from system_range(1,10000)");
        Recorder.CALLS.clear();
        run(0, Recorder.class.getName());
        // Expected cut: bill 5 alone fills a 10000-entry call; bills 1 to 3 make 9000, and adding
        // bill 4 would make 12000, so bill 4 goes into a third call.
        assertEquals(Arrays.asList(Arrays.asList(5L), Arrays.asList(1L, 2L, 3L), Arrays.asList(4L)), Recorder.CALLS);

        InspectDemo.makeData(2, 12000, "1,2");
        assertResult(run(0, "demo.QtyPlugin"), 2, 24000, 0);
        // 24000 rows are flagged, but only 10000 errors are kept.
        assertEquals(10000, errors().size());
    }

    @Test
    void batchRunSavesEachBatchAndWritesProgress() {
        InspectDemo.makeData(25, 1, "3,24");
        // 25 bills in batches of 10 (10, 10, 5); flagged bills 3 and 24 fall in the first and
        // third batch, and both errors must be saved.
        assertResult(run(10, "demo.QtyPlugin"), 25, 25, 0);
        assertEquals(Arrays.asList("1:3", "2:24"), errors());
        // The test expects running process D after the last batch.
        assertEquals("D", logEntry("fruningprocess"));
    }

    @Test
    void batchRunStopsWhenTheUnitIsTerminatedBetweenBatches() {
        InspectDemo.makeData(25, 1, "3,24");
        KDBizException e = assertThrows(KDBizException.class, () -> run(10, Terminator.class.getName()));
        assertTrue(e.getMessage().contains("该巡检模型已经被终止"));
        // Bill 3's error from the first batch is saved before the termination stops the run, so
        // bill 24 in the third batch is never reached.
        assertEquals(Arrays.asList("1:3"), errors());
    }

    @Test
    void broadcastNodesTogetherCoverEveryBillOnce() {
        InspectDemo.makeData(9, 1, "1,2,3");
        Recorder.CALLS.clear();
        for (int index = 0; index < 2; index++) {
            // Node 0 of 2 must get ids 1, 3, 5, 7, 9 and node 1 ids 2, 4, 6, 8, so the counts are
            // 5 and 4; each run has its own log entry, so fseq restarts at 1.
            InspectExtExecutorInfo info = run(InspectDemo.context(0, 0, new ShardingUtil.BroadcastVO(index, 2), false), null, Recorder.class.getName());
            assertResult(info, 5 - index, 5 - index, 0);
            assertEquals(index == 0 ? Arrays.asList("1:1", "2:3") : Arrays.asList("1:2"), errors());
        }
        assertEquals(Arrays.asList(Arrays.asList(1L, 3L, 5L, 7L, 9L), Arrays.asList(2L, 4L, 6L, 8L)), Recorder.CALLS);
    }

    @Test
    void algoXRunsOverManyBillsAndMarksTheLogEntryDone() {
        InspectDemo.makeData(40001, 1, "5,40001");
        // With 40001 bills the run takes the AlgoX path (isAlgoX 1), and the test expects the
        // entry to end with process K and status C.
        assertResult(run(0, "demo.QtyPlugin"), 40001, 40001, 1);
        assertEquals(Arrays.asList("1:5", "2:40001"), errors());
        assertEquals(Arrays.asList("K", "C"), Arrays.asList(logEntry("fruningprocess"), logEntry("fruningstatus")));
        assertResult(run(InspectDemo.context(0, 0, null, false), "org", "demo.QtyAlgoXPlugin"), 40001, 40001, 1);
        // With partition field org and the AlgoX plugin, error sequences start at 0 instead of 1.
        assertEquals(Arrays.asList("0:5", "1:40001"), errors());
        // The self plugin adds only its 2 flagged bills: 40001 + 2 = 40003.
        assertResult(run(0, "demo.QtySelfPlugin", "demo.QtyPlugin"), 40003, 40003, 1);
        run(0, Silent.class.getName());
        assertEquals("C", logEntry("fruningstatus"));
    }

    @Test
    void algoXRecordsAFailedJobOnTheLogEntry() {
        InspectDemo.makeData(40001, 1, "5");
        // Unlike the batch case, nothing is thrown here: the AlgoX job stub catches the failure in
        // asyncCommit, and the test expects it recorded on the log entry.
        run(0, Terminator.class.getName());
        assertEquals("C", logEntry("fentrystatus"));
        assertTrue(logEntry("fexcpstacktrace").toString().contains("该巡检模型已经被终止"));
    }

    @Test
    void refusesOrSkipsWhatTheUnitDoesNotAllow() {
        InspectDemo.makeData(5, 2, "2");
        // Setting the context's last flag to true must make the run refuse.
        assertThrows(KDBizException.class, () -> run(InspectDemo.context(0, 0, null, true), null, "demo.QtyPlugin"));
        KDBizException e = assertThrows(KDBizException.class, () -> run(InspectDemo.context(0, 4, null, false), null, "demo.QtyPlugin"));
        // Five bills against a maximum of 4 must fail with the message naming both counts.
        assertTrue(e.getMessage().startsWith("待巡检数量:5超过巡检任务上定义的最大巡检数量:4"));
        // A name starting with -, a blank name and a class that is not a plugin must all be
        // skipped without error.
        assertResult(run(0, "-demo.QtyPlugin", "", "java.lang.String"), 0, 0, 0);
        assertEquals(0, errors().size());
        InspectDemo.makeData(0, 2, "");
        // No bills at all give zero counts.
        assertResult(run(0, "demo.QtyPlugin"), 0, 0, 0);
    }

    @Test
    void aPluginThatReturnsNullFindsNothing() {
        InspectDemo.makeData(25, 1, "3");
        // Null from either kind of plugin means no errors, while bills and entries are still
        // counted.
        assertResult(run(0, Silent.class.getName(), SilentSelf.class.getName()), 25, 25, 0);
        assertResult(run(10, Silent.class.getName()), 25, 25, 0);
        assertEquals(0, errors().size());
    }

    @Test
    void severalPluginRowsAddUp() {
        InspectDemo.makeData(5, 2, "2,4");
        // QtyPlugin counts 5 bills and 10 entries and the self plugin 2 and 4, for 7 and 14; each
        // contributes 4 errors.
        assertResult(run(0, "demo.QtyPlugin", "demo.QtySelfPlugin"), 7, 14, 0);
        assertEquals(8, errors().size());
    }

    @Test
    void algoXInputReadsEachPartitionByItselfAndEveryRowOnce() {
        InspectDemo.makeData(10, 1, "");
        InspectCustomizedInput input = new InspectCustomizedInput(InspectDemo.ENTITY, new QFilter("id", "in", Arrays.asList(1L, 2L, 3L, 4L, 6L)).toArray(), "org");
        input.createBizDataInput("id");
        List<Object> ids = new ArrayList<>();
        for (Object split : input.createInputSplits()) {
            for (Row row : input.read(split)) {
                ids.add(row.get("id"));
            }
        }
        // Ids 1, 2, 3, 4 and 6 fall into three org partitions; reading them split by split must
        // give 1, 4, 2, 3, 6, with each id once.
        assertEquals(3, input.createInputSplits().size());
        assertEquals(Arrays.asList(1L, 4L, 2L, 3L, 6L), ids);
    }
}
