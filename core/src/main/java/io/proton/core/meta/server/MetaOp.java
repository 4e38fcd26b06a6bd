/*
 * Names each metadata operation the meta service handles, paired with a camel-case label;
 * MetaServiceV1 passes these to its Context and audit records, one per RPC kind.
 */
package io.proton.core.meta.server;

public enum MetaOp {

    OPEN_FILE("openFile"),
    GET_FILE_STATUS("getFileStatus"),
    GET_BLOCKS("getBlocks"),
    COMMIT_FILE("commitFile"),
    SYNC("sync"),
    LOAD_FILE("loadFile"),
    DELETE("delete"),
    MKDIRS("mkdirs"),
    LOAD_DIRS("loadDirs"),
    LIST("list"),
    RENAME("rename"),
    GET_BLOCKS_V2("getBlocksV2"),
    RENAME_FILE_V2("renameFileV2"),
    RENAME_DIR_V2("renameDirV2"),
    DELETE_FILE_V2("deleteFileV2"),
    DELETE_DIR_V2("deleteDirV2"),
    ;

    private final String opName;

    MetaOp(String opName) {
        this.opName = opName;
    }

    public String opName() {
        return opName;
    }
}
