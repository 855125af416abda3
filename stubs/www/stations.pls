[playlist]
NumberOfEntries=2
File1=http://localhost:8765/live
Title1=Stand-in live stream
Length1=-1
File2=http://localhost:8765/download.wav
Title2=Stand-in download
Length2=1
Version=2
