package com.hp.systinet.persistence.dao.hibernate.type;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.usertype.UserType;

/**
 * Hibernate user type of a BLOB column read and written as an InputStream. The value read is held
 * in memory, so the stream stays readable after the transaction ends.
 */
public class InputStreamBlobType implements UserType {

    /** {@inheritDoc} */
    public int[] sqlTypes() {
        return new int[] {Types.BLOB};
    }

    /** {@inheritDoc} */
    public Class<InputStream> returnedClass() {
        return InputStream.class;
    }

    /** {@inheritDoc} */
    public boolean equals(Object x, Object y) {
        // Streams are compared by identity only, since comparing their content would consume them.
        return x == y;
    }

    /** {@inheritDoc} */
    public int hashCode(Object x) {
        // Identity hash, in agreement with the identity comparison in equals.
        return System.identityHashCode(x);
    }

    /** {@inheritDoc} */
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        // The whole column is read into memory here, so a BLOB costs its full size in heap.
        byte[] bytes = rs.getBytes(names[0]);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /** {@inheritDoc} */
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.BLOB);
        } else {
            // Written without a length, so the driver must support the length-less
            // setBinaryStream.
            st.setBinaryStream(index, (InputStream) value);
        }
    }

    /** {@inheritDoc} */
    public Object deepCopy(Object value) {
        // Returned as is, because copying would mean reading the stream.
        return value;
    }

    /** {@inheritDoc} */
    public boolean isMutable() {
        return false;
    }

    /** {@inheritDoc} */
    public Serializable disassemble(Object value) {
        // Values of this type cannot go into a second-level cache; an entity cached with this
        // property fails here.
        throw new UnsupportedOperationException("streams are not cached");
    }

    /** {@inheritDoc} */
    public Object assemble(Serializable cached, Object owner) {
        throw new UnsupportedOperationException("streams are not cached");
    }

    /** {@inheritDoc} */
    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}
