/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
