package Jallanor;

import java.io.DataInputStream;

public class LanguageList {
    private boolean
    languagesLoaded;
    
    private int
    languageCount,
    lineCount;
    
    private Class
    ownerClass = getClass();
    
    private GameCanvas
    resources;
    
    public String
    languages[];
    
    /**
     * Reads a resource as bytes and returns one string per newline; text after the last newline is
     * not returned. Passing languageIndex 1 also records the line count.
     */
    private String[] readLines(String filename, int languageIndex)
    {
        int file_size = resources.resourceSize(filename);
        byte[] file = new byte[file_size];
        
        // Open file into DataInputStream for direct reading of primitives
        // and strings.
        DataInputStream language_file = new DataInputStream(ownerClass.getResourceAsStream(filename));
        
        // Read the entire file into the array "file"
        try { language_file.readFully(file); }
        catch(Exception e) { System.out.println("Error Loading file - THIS SHOULD NEVER OCCUR"); }
        
        try { language_file.close(); }
        catch (Exception e) { }
        
        System.out.println("file_size=" + file_size);
        
        // Count the number of newlines
        int numLines = 0;
        for (int i = 0; i < file_size; ++i)
            if (file[i] == '\n')
                ++numLines;
        
        // Only the language list passes 1, so loadLines never changes the bound that getLanguage
        // checks against.
        if (languageIndex == 1)
            lineCount = numLines;
        
        // Create a new array of Strings big enough to hold each line
        String languages[] = new String [numLines];
        int
        lineStart = 0,
        lineEnd = 0;
        
        // Search along the file for newline characters, and split Strings off
        // at the line breaks.  Each line is assumed to end in "\r\n", so the
        // character before the newline is dropped as well.
        numLines = 0;
        for (lineEnd = 0; lineEnd < file_size; ++lineEnd)
        {
            if (file[lineEnd] == '\n')
            {
                // The length is one less than the span so that the '\r' before each '\n' is
                // dropped.
                languages[numLines++] = new String(file, lineStart, lineEnd - lineStart - 1);
                lineStart = ++lineEnd;
            }
        }
        
        return languages;
    }
    
    public String[] loadLines(String filename)
    {
        return readLines(filename, 0);
    }
    
    // This constructor requires the presence of a '/lang01.txt' resource.
    LanguageList(GameCanvas res)
    {
        // Store a reference to the resource manager for future use
        resources = res;
        
        lineCount = 0;
        languageCount = 0;
        languages = null;
        
        String langFile = "/lang01.txt";
        
        // Without the file, languages stays null and both counts stay 0, so getLanguage returns
        // "NULL" for every index.
        if (!resources.resourceExists(langFile))
        {
            System.out.println("No languages files found");
            languagesLoaded = false;
            return;
        }
        
        languages = readLines(langFile, 1);
        languageCount = lineCount;
    }
    
    public int getLanguageCount()
    {
        return languageCount;
    }
    
    public String getLanguage(int index)
    {
        String language = "NULL";
        
        // The index must lie in 0 to lineCount-1. Anything else yields the string "NULL", and so
        // does any index when no language file was loaded.
        if (index < lineCount && index >= 0)
            language = languages[index];
        
        return language;
    }
}
