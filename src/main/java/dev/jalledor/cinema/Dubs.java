/*
 * Holds a fixed table of twelve titles, each a row of four strings: a show name, a subtitle, a
 * length or kind label, and an id shaped as Hindi.valid accepts.
 */
package dev.jalledor.cinema;

final class Dubs {
    static final String[][]episodes={{"Shinchan","Uploader01","7:38","v2jbula"},{"Doraemon","Season 1  ·  Ep 1","22:30","v6oufus"},{"Doraemon","Undersea Devil","Movie  ·  1:41:51","v7e5c6e"},{"Shinchan","Uploader02","8:10","v398yjs"},{"Doraemon","Season 1  ·  Ep 12","23:23","v6paq61"},{"Shinchan","Uploader03","7:36","v58sx9p"},{"Doraemon","Season 1  ·  Ep 21","22:42","v6pcjzf"},{"Doraemon","Uploader04","21:03","v329v7m"},{"Doraemon","Shifting Machine","12:39","v3p5gap"},{"Doraemon","Ep 2  ·  Uploader07","23:26","v3dwo5x"},{"Doraemon","Uploader05","11:06","v25t60z"},{"Doraemon","Uploader06","10:08","v1p6qgx"}};
}
