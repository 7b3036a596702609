package fendato.sree.internal;

public class FileUpload {
}
