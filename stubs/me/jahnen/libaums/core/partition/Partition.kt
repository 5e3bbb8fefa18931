// Stand-in for the libaums partition: the drive folder's one partition and its filesystem.
package me.jahnen.libaums.core.partition

import me.jahnen.libaums.core.fs.FileSystem

class Partition(val fileSystem: FileSystem?)
