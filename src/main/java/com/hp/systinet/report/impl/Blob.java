package com.hp.systinet.report.impl;

import java.io.InputStream;

/**
 * internal POJO class for storing binary data
 */
public class Blob {

    /**
     * Identifier shared with the owning report or item; the blob entities are looked up by it.
     */
    private Long id;
    
    private InputStream blob;

    /**
     * @return id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the blob
     */
    public InputStream getBlob() {
        return blob;
    }

    /**
     * @param blob the blob to set
     */
    public void setBlob(InputStream blob) {
        this.blob = blob;
    }

}
