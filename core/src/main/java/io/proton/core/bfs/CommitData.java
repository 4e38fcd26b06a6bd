package io.proton.core.bfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * What a BackendFS needs to commit or abort a file written without autoCommit. The client sends it
 * to the meta server, so it is encoded together with its concrete class.
 */
public abstract class CommitData implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ObjectInputFilter FILTER =
        ObjectInputFilter.Config.createFilter("io.proton.**;java.util.*;java.lang.*;!*");

    public static void encodeTo(OutputStream out, CommitData data) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(data);
        oos.flush();
    }

    public static CommitData decodeFrom(InputStream in) throws IOException {
        ObjectInputStream ois = new ObjectInputStream(in);
        ois.setObjectInputFilter(FILTER);
        try {
            return (CommitData) ois.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Cannot decode commit data", e);
        }
    }
}
