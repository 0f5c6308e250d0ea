/* Shared by the native stand-ins: one line per call, appended to the file STUB_NATIVE_LOG names
 * (the build sets it for the tests), else written to stderr. */
#include <stdio.h>
#include <stdlib.h>

static void report(const char *line) {
    const char *path = getenv("STUB_NATIVE_LOG");
    FILE *f = path ? fopen(path, "a") : NULL;
    fprintf(f ? f : stderr, "%s\n", line);
    if (f) fclose(f);
}
