/*
 * Reports a consumer group's offsets: the three-argument action asks the inherited session to
 * describe the group given in input, then flattens the per-topic descriptions into one row per
 * topic partition under groupDescription in output. The four-argument form ignores stageBind and
 * delegates.
 */
package com.jaltenor.fabric.session.broadway.pubsub;

import com.jaltenor.broadway.actors.builtin.AbstractIoSession;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.broadway.model.Model;
import com.jaltenor.cdbms.interfaces.pubsub.PartitionStatusImpl;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.basic.GroupTopicDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DescribeGroup extends AbstractIoSession {

    public void action(Data input, Data output) throws Exception {
        throw new UnsupportedOperationException("Not Implemented");
    }

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        super.action(input, output, context);

        String groupId = input.string("groupId");
        Map<String, GroupTopicDescription> descMap = session.describeGroup(groupId);

        List<Map<String, Object>> result = new ArrayList<>();
        // For example, a group reading topic t with partitions 0 and 1 yields two maps, each
        // holding groupId, topic t, its partition, current offset and end offset.
        descMap.forEach((topic, desc) -> {
            desc.getAllPartitionStatuses().forEach(status -> {
                // Every status must be a PartitionStatusImpl, or this cast throws
                // ClassCastException.
                PartitionStatusImpl statusImpl = (PartitionStatusImpl) status;
                result.add(Util.map("groupId", groupId,
                                  "topic", topic,
                              "partition", statusImpl.getPartition(),
                                    "currOffset", statusImpl.getCurrOffset(),
                                    "endOffset", statusImpl.getEndOffset()
                ));
            });
        });

        output.put("groupDescription", result);
    }

    public void action(Data input, Data output, Context context, Model.Actor stageBind) throws Exception {
        action(input, output, context);
    }
}
