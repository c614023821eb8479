// Stand-in of the Kingdee Cosmic platform (kd.bos): the shard of a broadcast task that this node runs.
package kd.bos.schedule.api;

public class ShardingUtil {

    /** This node's index among the total nodes. */
    public static class BroadcastVO {

        private final int index;
        private final int total;

        public BroadcastVO(int index, int total) {
            this.index = index;
            this.total = total;
        }

        public int getIndex() {
            return index;
        }

        public int getTotal() {
            return total;
        }
    }
}
