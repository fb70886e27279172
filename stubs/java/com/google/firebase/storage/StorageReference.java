// Stand-in for com.google.firebase.storage.StorageReference (Cloud Storage for Firebase): a path
// in the bucket. No file is stored here, so a download URL is never found.
package com.google.firebase.storage;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;

public class StorageReference {

    private final String ruta;

    StorageReference(String ruta) {
        this.ruta = ruta;
    }

    public StorageReference child(@NonNull String hijo) {
        String limpio = hijo.replaceAll("^/+|/+$", "");
        return new StorageReference(ruta.isEmpty() ? limpio : ruta + "/" + limpio);
    }

    /** Always a failed task: the stand-in holds no files. */
    public Task<Uri> getDownloadUrl() {
        return Tasks.forException(new FileNotFoundException("No hay archivo en " + ruta));
    }
}
