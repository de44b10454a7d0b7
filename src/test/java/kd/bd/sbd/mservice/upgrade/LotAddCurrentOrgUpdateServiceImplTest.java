/*
 * Tests the lot upgrade step on raw tables. It inserts lots with current org 5 and move-track
 * rows, runs beforeExecuteSqlWithResult, and reads fcurrentorgid back. Each lot is expected to
 * take the source org of its "A" track with the highest fid. A lot without an "A" track keeps 5.
 */
package kd.bd.sbd.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import org.junit.jupiter.api.Test;

class LotAddCurrentOrgUpdateServiceImplTest {

    private static final DBRoute SYS = DBRoute.of("sys");

    private static void track(long id, long lot, String direct, long org) {
        DB.execute(SYS, "insert into t_bd_lotmovetrack (fid, flotid, fmovedirect, fsrcbizorgid) values (?, ?, ?, ?)",
                id, lot, direct, org);
    }

    private static long currentOrg(long lot) {
        // Reads the first row only; lot ids are longs, so concatenating them into the SQL is fine.
        try (DataSet ds = DB.queryDataSet("test", SYS, "select fcurrentorgid from t_bd_lot where fid = " + lot)) {
            return ds.next().getLong("fcurrentorgid");
        }
    }

    @Test
    void setsCurrentOrgFromNewestATrackOfEachLot() {
        for (long lot = 7_900_001L; lot <= 7_900_003L; lot++) {
            DB.execute(SYS, "insert into t_bd_lot (fid, fcurrentorgid) values (?, ?)", lot, 5L);
        }
        // 7_900_102 is inserted before 7_900_101, so the higher fid, not insertion order, decides
        // which "A" track is newest.
        track(7_900_102L, 7_900_001L, "A", 12L);  // 最新的 A
        track(7_900_101L, 7_900_001L, "A", 11L);
        track(7_900_201L, 7_900_002L, "A", 21L);
        track(7_900_202L, 7_900_002L, "B", 22L);  // 更新的 B 不算
        track(7_900_301L, 7_900_003L, "B", 31L);  // 无 A：不改

        // The arguments are passed as they stand, and only the success flag of the result is
        // checked.
        assertTrue(new LotAddCurrentOrgUpdateServiceImpl()
                .beforeExecuteSqlWithResult("1.0", "1", "sys", "lot.sql").isSuccess());
        assertEquals(12L, currentOrg(7_900_001L));
        assertEquals(21L, currentOrg(7_900_002L));
        assertEquals(5L, currentOrg(7_900_003L));
    }
}
