/*
 * Runs the inspection plugin executor end to end on generated data. main parses key=value
 * arguments and calls makeData, which rebuilds the demo bill and entry tables. It then calls
 * context, which inserts a new log entry and returns a context pointing at it, and unit, which
 * builds the inspection unit with one plugin row per class name. After
 * IuPluginExecutor.executeUnitLogic returns, main looks up the log entry id stored in the context
 * under UNIT_ID. With that id it prints the error sub-entries and the log entry's progress and
 * status.
 */
package demo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.ShardingUtil;
import kd.mpscmm.msbd.algox.business.logicsexecutor.IuPluginExecutor;
import kd.mpscmm.msbd.algox.common.info.InspectExtExecutorInfo;
import kd.mpscmm.msbd.algox.common.util.InspectUnitContext;

/**
 * 示例：巡检框架调用插件执行器的部分。参数 key=value：bills、entries、bad（数量为0的单据ID）、plugins（"-"开头为禁用行）、
 * batch、max、node（序号/总数）、terminated、partition。
 */
public class InspectDemo {

    /**
     * Serves as the table name prefix in makeData, as the entity id of the unit, and as the algo
     * key of the read-back queries.
     */
    public static final String ENTITY = "msbd_demobill";
    /**
     * Also the key under which context stores the log entry id that main reads back after
     * execution.
     */
    public static final Long UNIT_ID = 1L;

    public static void main(String[] args) {
        Map<String, String> arg = new HashMap<>(16);
        for (String keyValue : args) {
            // Splits on the first '=' only, so a value may itself contain '='. An argument without
            // '=' throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
            arg.put(keyValue.split("=", 2)[0], keyValue.split("=", 2)[1]);
        }
        makeData(Integer.parseInt(arg.getOrDefault("bills", "20")), Integer.parseInt(arg.getOrDefault("entries", "2")), arg.getOrDefault("bad", "3,7"));
        // "node=2/4" becomes BroadcastVO(2, 4); without the argument the broadcast stays null. A
        // value without '/' throws on node[1].
        String[] node = arg.containsKey("node") ? arg.get("node").split("/") : null;
        InspectUnitContext context = context(Long.parseLong(arg.getOrDefault("batch", "0")), Long.parseLong(arg.getOrDefault("max", "0")),
                node == null ? null : new ShardingUtil.BroadcastVO(Integer.parseInt(node[0]), Integer.parseInt(node[1])),
                Boolean.parseBoolean(arg.get("terminated")));
        // The -1 limit keeps empty trailing names, so "demo.QtyPlugin," yields a second plugin row
        // with an empty class name.
        DynamicObject unit = unit(arg.get("partition"), arg.getOrDefault("plugins", "demo.QtyPlugin").split(",", -1));
        try {
            InspectExtExecutorInfo info = new IuPluginExecutor(context).executeUnitLogic(unit, new ArrayList<>(16));
            System.out.printf("result: bills=%d entries=%d isAlgoX=%d%n", info.getTotalBillNum(), info.getTotalBillEntryNum(), info.getIsAlgoX());
        } catch (KDBizException e) {
            // A KDBizException ends the demo with exit code 1 before any log rows are read.
            System.out.println("refused: " + e.getMessage());
            System.exit(1);
        }
        Long entryId = context.getLogEntryIdInspectId().get(UNIT_ID);
        DataSet errors = DB.queryDataSet(ENTITY, DBRoute.of("scm"),
                "select fseq \"fseq\",fobjid,fbizuniquesympol,fobjdes from t_msbd_inspectlogentry_e where fentryid=? order by fseq", entryId);
        // Counts on a copy so that the original DataSet can still be iterated below.
        System.out.println("error rows: " + errors.copy().count("fseq", false));
        // Prints at most the first five error rows, in fseq order.
        for (int i = 0; i < 5 && errors.hasNext(); i++) {
            Row row = errors.next();
            System.out.printf("  fseq=%s bill=%s billno=%s %s%n", row.get(0), row.get(1), row.get(2), row.get(3));
        }
        // context inserted this row for the same entry id, so next() finds it.
        Row logEntry = DB.queryDataSet(ENTITY, DBRoute.of("scm"),
                "select fruningprocess,fruningstatus,fentrystatus from t_msbd_inspectlogentry where fentryid=?", entryId).next();
        System.out.printf("log entry: progress=%s status=%s entrystatus=%s%n", logEntry.get(0), logEntry.get(1), logEntry.get(2));
    }

    /**
     * 生成示例单据：每张单据若干分录，bad 中单据的分录数量为0，org 为 id%3。
     */
    public static void makeData(int bills, int entries, String bad) {
        // Starting the list with 0 keeps the IN clause non-empty when bad is blank; bill ids start
        // at 1, so 0 matches no bill. For example, "3,7" becomes "0,3,7". Blank items are skipped,
        // and a non-numeric item throws NumberFormatException.
        StringBuilder badIds = new StringBuilder("0");
        for (String id : bad.split(",")) {
            if (!id.trim().isEmpty()) {
                badIds.append(',').append(Long.parseLong(id.trim()));
            }
        }
        DBRoute route = DBRoute.of("scm");
        // Both tables are dropped and recreated, so each run starts with exactly bills bills and
        // bills*entries entries.
        DB.execute(route, "drop table if exists " + ENTITY + "_billentry");
        DB.execute(route, "drop table if exists " + ENTITY);
        DB.execute(route, "create table " + ENTITY + "(id bigint primary key, billno varchar(30), org int)");
        DB.execute(route, "create table " + ENTITY + "_billentry(id bigint primary key, billid bigint, qty int)");
        DB.execute(route, "create index idx_demobill_billid on " + ENTITY + "_billentry(billid)");
        // Bill x gets billno 'DEMO' followed by x and org x mod 3: bill 7 gets DEMO7 with org 1.
        DB.execute(route, "insert into " + ENTITY + " select x, 'DEMO' || x, mod(x, 3) from system_range(1, ?)", bills);
        // The entry id (b-1)*entries+e is unique per pair: with entries=2, bill 3 owns entries 5
        // and 6. Entries of bills in badIds get qty 0 and all others 1. With the defaults (20
        // bills, 2 entries, bad 3,7) this gives 40 entries, 4 of them with qty 0.
        DB.execute(route, "insert into " + ENTITY + "_billentry select (b.x - 1) * ? + e.x, b.x, case when b.x in (" + badIds
                + ") then 0 else 1 end from system_range(1, ?) b, system_range(1, ?) e", entries, bills, entries);
    }

    /**
     * 新建巡检单元的日志分录（terminated 时为已终止），返回执行上下文。
     */
    public static InspectUnitContext context(long batchMaxNum, long maxInspectNum, ShardingUtil.BroadcastVO broadcast, boolean terminated) {
        // A new entry id is drawn per call, so each run logs under its own entry. The row starts
        // with progress 'A', and its running status is 'D' when terminated, which
        // InsExecuteHelper.getMulTermination treats as terminated, else 'B'.
        long entryId = DB.genLongId("t_msbd_inspectlogentry");
        DB.execute(DBRoute.of("scm"), "insert into t_msbd_inspectlogentry(fentryid,finspectunitid,fruningprocess,fruningstatus,fentrystatus) values(?,?,'A',?,'A')",
                entryId, UNIT_ID, terminated ? "D" : "B");
        InspectUnitContext context = new InspectUnitContext();
        context.setTimeOut(3600L);
        context.setBatchMaxNum(batchMaxNum);
        context.setMaxInspectNum(maxInspectNum);
        context.setBroadcast(broadcast);
        // main reads this mapping back to locate the log rows the run produced.
        context.getLogEntryIdInspectId().put(UNIT_ID, entryId);
        return context;
    }

    /**
     * 巡检单元：示例实体，每个插件类名一行插件分录。
     */
    public static DynamicObject unit(String partitionSqlField, String... pluginClassUrls) {
        DynamicObject entity = new DynamicObject();
        entity.set("id", ENTITY);
        DynamicObject unit = new DynamicObject();
        unit.set("id", UNIT_ID);
        unit.set("entity", entity);
        // Null when no partition argument is given.
        unit.set("partitionsql", partitionSqlField);
        for (String pluginClassUrl : pluginClassUrls) {
            DynamicObject row = new DynamicObject();
            // A leading "-" disables the row and is stripped from the class name:
            // "-demo.QtyPlugin" gives a disabled row for demo.QtyPlugin.
            row.set("pluginenable", !pluginClassUrl.startsWith("-"));
            row.set("pluginclassurl", pluginClassUrl.replaceFirst("^-", ""));
            unit.getDynamicObjectCollection("pluginentry").add(row);
        }
        return unit;
    }
}
