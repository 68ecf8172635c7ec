package com.torletro.media.opengl;
