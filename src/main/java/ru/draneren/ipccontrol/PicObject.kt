package ru.draneren.ipccontrol

const val cPic0 = 0						
const val cPic1 = 1
const val cPicH = 10000
const val cNONE = -1
const val cDN = 0
const val cREP = 2
const val cLONG = 1
