/*
 * StreamInfoTask2 builds one from the tag-stripped body of the status page, or hands out the
 * shared EMPTY instance when the page fails. The string constructor is the only parser, and it
 * either fills every field or throws.
 */
package net.mivorio.dev260045.app406796;

/**
 * What a stream's server says about itself in its SHOUTcast v1 status line (the body of
 * /7.html):
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class StreamMetadata
{
    /**
     * All counts are zero and the title is empty; the private no-argument constructor is used only
     * here.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Nonzero while the server's source is on the air. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String serverTitle;

    private StreamMetadata()
    {
        status = 0;
        currentListeners = 0;
        uniqueListeners = 0;
        peakListeners = 0;
        maxListeners = 0;
        bitrate = 0;
        serverTitle = "";
    }

    /**
     * Reads a status line. The title is the rest of the line, commas included. Throws
     * IllegalArgumentException (NumberFormatException among them) for a line that is not one.
     */
    StreamMetadata(final String line)
    {
        // A limit of 7 splits at the first six commas only, so 5,1,20,100,8,128,Artist - Song,
        // Live gives the title Artist - Song, Live. With a positive limit, trailing empty fields
        // are kept, so 5,1,20,100,8,128, still has 7 fields and an empty title.
        final String[] fields = line.split(",", 7);
        if (fields.length < 7)
        {
            throw new IllegalArgumentException("Not a status line: " + line);
        }
        // trim lets a field such as " 5" parse; anything that is not an integer throws
        // NumberFormatException.
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        serverTitle = fields[6].trim();
    }

    /**
     * The title the server is playing; empty, never null, when it names none.
     */
    String getServerTitle()
    {
        return serverTitle;
    }

    /**
     * The one instance that stands for no metadata; callers compare with it by reference.
     */
    static StreamMetadata empty()
    {
        return EMPTY;
    }
}
