package io.proton.core.bfs;

import io.proton.common.io.SeekableInputStream;

/**
 * Stream over a file of a BackendFS. Positions are those of the file, also for a ranged open.
 */
public abstract class FSInputStream extends SeekableInputStream {
}
