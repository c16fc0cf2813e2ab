package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Attachments are "bos_attachment" records of a bill (entitynum, interid); a copy passed from one
 * bill to another keeps its uid.
 */
public class TmcAttachmentHelper {

    private static final String ATTACHMENT = "bos_attachment";

    /**
     * Deletes the target bill's attachments that were copied from the source bill. The source's
     * own attachments stay.
     */
    public static void deleteAttachment(String srcEntity, Object srcPk, String targetEntity, Object targetPk) {
        Set<String> uids = Arrays.stream(BusinessDataServiceHelper.load(ATTACHMENT, "uid", new QFilter[]{
                new QFilter("entitynum", "=", srcEntity), new QFilter("interid", "=", srcPk)}))
                .map(o -> o.getString("uid")).collect(Collectors.toSet());
        DeleteServiceHelper.delete(ATTACHMENT, new QFilter[]{new QFilter("entitynum", "=", targetEntity),
                new QFilter("interid", "=", targetPk), new QFilter("uid", "in", uids)});
    }
}
