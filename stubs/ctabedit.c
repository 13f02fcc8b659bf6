/*
 * Stand-in for the external ctab structure-editor library that ctabedit loads
 * through JNA (EditLib.Edit). It is NOT the editor: it has no window and no
 * person to draw. Edit() reads the given V2000 molfile or rxn and hands it back
 * as accepted unchanged; an empty ctab gives back an empty molfile.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LIVE 0x43544142 /* Marks a handle made by Init() */

typedef struct {
    int live;
    char message[256]; /* What the last Edit() did */
} Handle;

/* Reads a ctab line by line */
typedef struct {
    const char *next;
    int line;
} Reader;

static const char EMPTY[] =
    "\n  ctabedit\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n";

const char *Name(void) { return "ctabedit editor stand-in"; }
const char *Version(void) { return "1.0"; }
const char *Info(void) { return "Stand-in for the external editor: hands the ctab back unchanged."; }

void *Init(void) {
    Handle *h = calloc(1, sizeof *h);
    h->live = LIVE;
    strcpy(h->message, "No structure edited yet.");
    return h;
}

void Done(void *handle) { free(handle); }

int Check(void *handle) {
    Handle *h = handle;
    return h != NULL && h->live == LIVE ? 1 : 2;
}

const char *Message(void *handle) { return ((Handle *)handle)->message; }

/* Gives the next line and its length without the line end, or NULL at the end of the text. */
static const char *next_line(Reader *r, int *len) {
    const char *s = r->next, *end;
    if (*s == 0) return NULL;
    end = strchr(s, '\n');
    if (end == NULL) end = s + strlen(s);
    r->next = *end ? end + 1 : end;
    r->line++;
    *len = (int)(end - s);
    if (*len > 0 && s[*len - 1] == '\r') (*len)--;
    return s;
}

/* Reads the whole number in the three columns from col on; 0 if there is none. */
static int field3(const char *s, int len, int col, int *value) {
    char buf[4], *end;
    if (len < col + 3) return 0;
    memcpy(buf, s + col, 3);
    buf[3] = 0;
    *value = (int)strtol(buf, &end, 10);
    return end != buf && *end == 0;
}

static int fail(Handle *h, const Reader *r, const char *why) {
    snprintf(h->message, sizeof h->message, "Cannot read ctab, line %d: %s", r->line, why);
    return 1;
}

/* Reads one molfile and counts its atoms and bonds; non-zero if it cannot be read. */
static int read_mol(Handle *h, Reader *r, int *atoms, int *bonds) {
    const char *s;
    int len, i, from, to;
    for (i = 0; i < 3; i++)
        if (next_line(r, &len) == NULL) return fail(h, r, "header ends early.");
    s = next_line(r, &len);
    if (s == NULL || !field3(s, len, 0, atoms) || !field3(s, len, 3, bonds)
            || len < 39 || memcmp(s + 34, "V2000", 5) != 0)
        return fail(h, r, "no V2000 counts line.");
    for (i = 0; i < *atoms; i++)
        if (next_line(r, &len) == NULL || len < 34) return fail(h, r, "atom line expected.");
    for (i = 0; i < *bonds; i++) {
        s = next_line(r, &len);
        if (s == NULL || !field3(s, len, 0, &from) || !field3(s, len, 3, &to)
                || from < 1 || from > *atoms || to < 1 || to > *atoms)
            return fail(h, r, "bond line expected.");
    }
    while ((s = next_line(r, &len)) != NULL && !(len >= 6 && memcmp(s, "M  END", 6) == 0))
        ;
    return s == NULL ? fail(h, r, "M  END missing.") : 0;
}

/* Reads a reaction from its $RXN line on and counts its molecules, atoms and bonds. */
static int read_rxn(Handle *h, Reader *r, int *molecules, int *atoms, int *bonds) {
    const char *s;
    int len, i, reactants, products, a, b;
    for (i = 0; i < 4; i++)
        if (next_line(r, &len) == NULL) return fail(h, r, "header ends early.");
    s = next_line(r, &len);
    if (s == NULL || !field3(s, len, 0, &reactants) || !field3(s, len, 3, &products))
        return fail(h, r, "no reaction counts line.");
    *molecules = reactants + products;
    for (i = 0; i < *molecules; i++) {
        s = next_line(r, &len);
        if (s == NULL || len < 4 || memcmp(s, "$MOL", 4) != 0) return fail(h, r, "$MOL expected.");
        if (read_mol(h, r, &a, &b)) return 1;
        *atoms += a;
        *bonds += b;
    }
    return 0;
}

/*
 * The editor opens on the NUL-terminated ctab and writes the accepted structure
 * back into it, in at most len bytes. Returns 0 when done, 1 when the ctab cannot
 * be read, 2 when the result does not fit; the buffer then stays as it was.
 */
int Edit(void *handle, char *ctab, int len) {
    Handle *h = handle;
    const char *result = ctab[0] ? ctab : EMPTY;
    Reader r = { result, 0 };
    int molecules = 0, atoms = 0, bonds = 0;

    if (len <= 0 || strnlen(result, len) == (size_t)len) {
        snprintf(h->message, sizeof h->message, "Structure does not fit in %d bytes.", len);
        return 2;
    }
    if (strncmp(result, "$RXN", 4) == 0 ? read_rxn(h, &r, &molecules, &atoms, &bonds)
                                        : read_mol(h, &r, &atoms, &bonds))
        return 1;
    if (result == EMPTY) strcpy(ctab, EMPTY);
    snprintf(h->message, sizeof h->message, "%s accepted unchanged; molecules: %d, atoms: %d, bonds: %d.",
             result == EMPTY ? "Empty molfile" : molecules ? "Reaction" : "Molfile",
             molecules ? molecules : 1, atoms, bonds);
    return 0;
}
