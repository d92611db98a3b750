// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.repository;

/**
 * A file (flow or actor definition) listed by a repository.
 */
public class FileInfo {
}
